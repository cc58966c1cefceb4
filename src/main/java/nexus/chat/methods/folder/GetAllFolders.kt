package nexus.chat.methods.folder

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Get all folders available in the chat
 *
 * @property params Objects of [GetAllFolders.Params]
 * @property error Occurred error of [EndpointError]
 * @property result Response of [GetAllFolders.Response]
 */
@Serializable
data class GetAllFolders(override var params: Params): EndpointRequestType<GetAllFolders.Params, GetAllFolders.Response> {
    override var method: String = "folder.get.all"
    /**
     * Generated once per instance; Locale.ROOT keeps the uppercased id independent of the default
     * locale. Since id is not a constructor parameter, equals and hashCode ignore it, and copy()
     * produces a fresh id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    /**
     * Reading error or result before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: GetAllFolders.Response

    /**
     * Params object to get all folders
     */
    @Serializable
    class Params: NetworkObject()

    /**
     * Response containing all folders
     *
     * @property folders Array of all folder as [Folder]
     */
    @Serializable
    data class Response(
        var folders: Array<Folder>
    ): NetworkObject()

    /**
     * Folder object to describe a folder
     *
     * @property id The id of the folder
     * @property name The name of the folder
     * @property folderOrder The order how the folder should be shown in the chat
     */
    @Serializable
    class Folder(
        var id: String,
        var name: String,
        var folderOrder: Int
    )
}
