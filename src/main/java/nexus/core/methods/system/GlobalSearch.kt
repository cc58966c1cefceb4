/*
 * Describes the "elastic.get" search request, whose params carry query text, size and from
 * integers and an index name, and whose response holds separate string arrays for channels,
 * profiles and medias.
 */
package nexus.core.methods.system

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GlobalSearch(override var params: Params) :
        EndpointRequestType<GlobalSearch.Params, GlobalSearch.Response> {

    override var method = "elastic.get"
    override var id: String
    override var version = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response


    object Error {

    }

    @Serializable
    data class Params(var text: String, var size: Int, var from: Int, var index: String)
        : NetworkObject()

    @Serializable
    data class Response(var channels: Array<String>, var profiles: Array<String>, var medias: Array<String>)
        : NetworkObject()

    /**
     * These are the string values for params.index, but nothing here checks that the index is one
     * of them.
     */
    object IndexType {
        const val all = "all"
        const val media = "media"
        const val channel = "channel"
        const val profile = "profile"
    }

    init {
        id = UUID.randomUUID().toString().uppercase()
    }
}
