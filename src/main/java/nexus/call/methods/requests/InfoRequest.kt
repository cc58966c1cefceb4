package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Generic notification
 */
@Serializable
data class InfoRequest(
    override var params: Params
) : EndpointRequestType<InfoRequest.Params, EmptyObject> {
    override var method = "call.info"
    /**
     * It is regenerated per instance outside the constructor, so equal params never imply equal
     * ids.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 2.0
    override lateinit var error: EndpointError
    /**
     * Reading result before a response assigns it throws.
     */
    override lateinit var result: EmptyObject

    /**
     * IVR details
     * @param callID callID
     * @param endpointID endpointID
     * @param dtmf DTMF string
     * @param txt text payload
     */
    @Serializable
    data class Params(var callID: String, var endpointID: String, var dtmf: String? = null, var txt: String? = null) :
        NetworkObject()
}
