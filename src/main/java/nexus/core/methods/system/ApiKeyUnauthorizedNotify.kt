/*
 * Describes the "apikey.unauthorized" notification, which carries empty params and starts with a
 * null id.
 */
package nexus.core.methods.system

import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class ApiKeyUnauthorizedNotify : EndpointNotificationType<EmptyObject> {
    override var id: String? = null
    /**
     * Because params is lateinit, reading it before it is assigned throws.
     */
    override lateinit var params: EmptyObject
    override var method: String = "apikey.unauthorized"
    override var version = 1.0
}
