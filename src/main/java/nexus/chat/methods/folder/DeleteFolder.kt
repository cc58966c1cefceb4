/*
 * Models a "folder.delete" request that carries an array of ids. Its Response has no fields, and
 * error and result stay unassigned until set.
 */
package nexus.chat.methods.folder

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class DeleteFolder(
    override var params : Params
) : EndpointRequestType<DeleteFolder.Params, DeleteFolder.Response> {
    override lateinit var error : EndpointError
    override lateinit var result: Response
    override var method : String = "folder.delete"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * Because ids is an Array in a data class, equals and hashCode compare it by reference, not by
     * content.
     */
    @Serializable
    data class Params(
        var ids: Array<String>
    ): NetworkObject()

    @Serializable
    class Response: NetworkObject()
}
