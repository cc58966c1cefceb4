package nexus.billing

import java.util.UUID

import com.yookassa.model.PaymentMethodType

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Connects a plan that is paid through a payment provider. The answer names the provider (method)
 * and the page where the payment is confirmed; the plan is paid only once that payment is.
 */
@Serializable
data class ProfilePlanConnect(
    override var params: Params?
) : EndpointRequestType<ProfilePlanConnect.Params?, ProfilePlanConnect.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.profile.plan.connect"
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    @Serializable class Params(
        var planID: String,
        var credentials: Credentials?,
    ) : NetworkObject()

    @Serializable class Credentials(
        var login: Login,
        var phone: Phone?,
    ) : NetworkObject()

    @Serializable class Response(
        var method: String?,
        var confirmationUrl: String?,
        var id: String,
    ) : NetworkObject()
}

/**
 * How a connected plan is paid: the payment method and the amount; the other fields are sent empty.
 */
class Login(
    var type: PaymentMethodType,
    var amount: Amount,
    var description: String?,
    var savePaymentMethod: Boolean?,
    var paymentMethodId: String?,
    var metadata: String?,
) : NetworkObject()

/**
 * An amount in a currency (such as "RUB"); a null value leaves the amount to the server.
 */
class Amount(
    var currency: String,
    var value: String?,
) : NetworkObject()

/**
 * Where the payment page returns to, and whether the phone plan is connected on payment.
 */
class Phone(
    var returnUrl: String,
    var isAutoConnectPhone: Boolean,
) : NetworkObject()
