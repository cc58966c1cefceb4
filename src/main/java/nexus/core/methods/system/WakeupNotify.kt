/*
 * Unlike the other notifications, the method name is passed in, and metadata carries account and
 * session IDs beside empty params.
 */
package nexus.core.methods.system

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class WakeupNotify(
        var method: String,
        var params: Params,
        var metadata: Metadata
) : NetworkObject() {
    
    class Metadata(
            var accountID: String,
            var sessionID: String
    ): NetworkObject()

    class Params(): NetworkObject()

}
