package nexus.chat.methods.folder

import java.util.HashMap
import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Update a specific folder with different values
 *
 * @property params Objects of [UpdateFolder.Params]
 * @property error Occurred error of [EndpointError]
 * @property result Response of [UpdateFolder.Response]
 */
@Serializable
data class UpdateFolder(override var params: Params): EndpointRequestType<UpdateFolder.Params, UpdateFolder.Response> {
    override var method: String = "folder.update"
    /**
     * Not a constructor parameter, so two requests with equal params compare equal despite
     * different ids, and copy() draws a new id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    /**
     * Both stay unassigned until set; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: UpdateFolder.Response

    /**
     * Params object to update a folder
     *
     * @property id The id of the folder to update
     * @property name The new name of the folder
     * @property folderOrder the new order how the folder should be shown in the chat
     */
    @Serializable
    data class Params(
        var id: String? = null,
        var name: String? = null,
        var folderOrder: HashMap<String, Int>? = null
    ): NetworkObject()

    /**
     * Empty response of a folder update
     */
    @Serializable
    class Response: NetworkObject()
}
