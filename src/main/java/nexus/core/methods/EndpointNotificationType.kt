/*
 * Contract for notification messages: a mutable id, typed params, version and method.
 */
package nexus.core.methods

interface EndpointNotificationType<Params : NetworkObject> {
    var id: String?
    var params: Params
    var version: Double
    var method: String
}
