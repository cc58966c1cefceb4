/*
 * Models a "folder.create.notify" message whose params carry a folder id, name and folderOrder. It
 * has no result or error fields.
 */
package nexus.chat.methods.folder

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class CreateFolderNotify: EndpointNotificationType<CreateFolderNotify.Params> {
    /**
     * Stays null unless assigned, because no UUID is generated here.
     */
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "folder.create.notify"

    @Serializable
    class Params(
        var id: String,
        var name: String,
        var folderOrder: Int
    ): NetworkObject()
}
