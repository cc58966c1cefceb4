/*
 * Models a "folder.delete.notify" message whose params carry an ids array. Its id defaults to
 * null, and params must be assigned before being read.
 */
package nexus.chat.methods.folder

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class DeleteFolderNotify: EndpointNotificationType<DeleteFolderNotify.Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "folder.delete.notify"

    @Serializable
    class Params(
        var ids: Array<String>
    ): NetworkObject()
}
