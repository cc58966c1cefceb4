package nexus.chat.methods.folder

import java.util.HashMap

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Notification about a updated folder
 *
 * @property params Objects of [UpdateFolderNotify.Params]
 */
@Serializable
class UpdateFolderNotify: EndpointNotificationType<UpdateFolderNotify.Params> {
    /**
     * Defaults to null, unlike the request types, which generate an id when constructed.
     */
    override var id: String? = null
    override var version: Double = 1.0
    /**
     * Reading params before it has been assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var params: Params
    override var method: String = "folder.update.notify"

    /**
     * Params object with the new folder data
     *
     * @property id The id of the updated folder
     * @property name The new name of the folder
     * @property folderOrder the new order where the folder should be shown in the chat
     */
    @Serializable
    class Params(
        var id: String? = null,
        var name: String? = null,
        var folderOrder: HashMap<String, Int>? = null
    ): NetworkObject()
}
