/*
 * Models one call to the billing.setForwarding method: the request carries a single on/off flag in
 * its parameters, and the response type has no fields.
 */
package nexus.billing.methods

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/*
 *  You can use this method to enable or disable call forwarding.
 */

@Serializable
data class SetForwarding(
    override var params: Params
): EndpointRequestType<SetForwarding.Params, SetForwarding.Response> {
    /**
     * Both are left unset until assigned, and reading either one before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    override var method = "billing.setForwarding"
    /**
     * Each new instance gets a fresh random UUID, uppercased, as its id.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    @Serializable
    data class Params(
        var setForwarding: Boolean
    ): NetworkObject()


    @Serializable
    class Response: NetworkObject()
}
