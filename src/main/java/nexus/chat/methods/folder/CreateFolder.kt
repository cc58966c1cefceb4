/*
 * Models a "folder.create" request whose Params hold a folder name and folderOrder, and whose
 * Response holds one id string. Result and error start unassigned.
 */
package nexus.chat.methods.folder

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class CreateFolder(override var params: Params) : EndpointRequestType<CreateFolder.Params, CreateFolder.Response> {
    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    override var method: String = "folder.create"
    /**
     * Each instance generates its own random UUID in upper case.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(
        var name: String,
        var folderOrder: Int
    ) : NetworkObject()

    @Serializable
    data class Response(
        var id: String
    ) : NetworkObject()
}
