package nexus.billing

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.squareup.moshi.JsonAdapter
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.text.Charsets
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString
import org.greenrobot.eventbus.EventBus

class BillingController : AnyController() {
    override val core = getCore()
    val unhandler: CoroutineExceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        println("Unhandled exception: $throwable")
    }
    /**
     * IO scope whose handler prints uncaught exceptions instead of letting them propagate.
     */
    val observerScope = CoroutineScope(Dispatchers.IO + unhandler)

    val networkController = getCore().network
    /**
     * A cold flow: the socket call runs only when the flow is collected, and it never emits.
     */
    fun requestCoinBuy(accountToken: String, balanceId: String, title: String, price: Int, payload: String, shopUid: String, shopSecret: String, method: String, currency: String, phone: String?) : Flow<Nothing> = flow {
        networkController.call(NetworkController.RequestType.SOCKET, CoinsBuy.Type, CoinsBuy.Params(CoinsBuy.Credentials(accountToken, balanceId), title, price, payload, shopUid, shopSecret, method, currency, phone))
            {
            }
    }

    /**
     * A cold flow: the socket call runs only when the flow is collected, and it never emits.
     */
    fun requestCoinsValidate(token: String, failureKey: String?) = flow<Nothing> {
        networkController.call(NetworkController.RequestType.SOCKET, CoinsValidatePay.Type, CoinsValidatePay.Params(token, failureKey))
            {
            }
    }


    //Yoomoney
    suspend fun changeProfilePlan(
        planId: String,
        login: com.yookassa.model.PaymentMethodType,
        autoPayment: Boolean?,
        event: (value: String) -> Unit
    ): Boolean {
        // A bank card login with currency "RUB" and no amount value.
        val loginType =
            Login(PaymentMethodType.BANK_CARD, Amount("RUB", null), null, null, null, null)

        // First step: connect the plan on the IO dispatcher; the response may be null.
        val request = suspendCancellableCoroutine<ProfilePlanConnect.Response?> { obs ->
            this.launch(Dispatchers.IO) {
                // A Phone is built only when autoPayment is non-null; its flag takes the
                // autoPayment value and returnUrl is fixed.
                val phone: Phone? = autoPayment?.let {
                    Phone(
                        returnUrl = "https://www.app.example",
                        isAutoConnectPhone = it
                    )
                }
                // loginType is always BANK_CARD here, so tempLogin is always loginType.
                val tempLogin = if (loginType.type == PaymentMethodType.BANK_CARD) loginType else null

                // Whatever requestProfilePlanConnect returns, null included, becomes request for
                // the second step.
                obs.resume(requestProfilePlanConnect(planId, tempLogin, phone))
            }
        }

        return suspendCancellableCoroutine { obs ->
            this.launch(Dispatchers.IO) {
                // A null method makes lowercase() yield null, and the nullable equals then gives
                // false, so only a non-null response whose method is "yookassa" in any letter case
                // goes on.
                if (request != null && request.method?.lowercase().equals("yookassa")) {
                    // A null or empty confirmation URL reports "Url_Empty" and ends with false
                    // instead of opening the payment.
                    if (request.confirmationUrl.isNullOrEmpty()) {
                        event.invoke("Url_Empty")
                        obs.resume(false)
                    } else {
                        obs.resume(runBlocking {
                            startYookassa(
                                this@BillingController.getCore().appContext,
                                request.confirmationUrl,
                                request.id,
                                event
                            )
                        })
                    }
                }
            }
        }
    }
    //endregion

    //region ProfilePlan Connect
    suspend fun requestProfilePlanConnect(
        planId: String,
        login: Login?,
        phone: Phone?
    ): ProfilePlanConnect.Response? = suspendCancellableCoroutine { obs ->
        val credentials = login?.let { ProfilePlanConnect.Credentials(it, phone) }
        // A null login leaves params null, so the later cast of req.params to NetworkObject
        // throws; the catch below turns that into requestEncodeError on obs.
        val params = login?.let { ProfilePlanConnect.Params(planId, credentials) }
        val req = ProfilePlanConnect(params)
        val network = getCore().network
        when (NetworkController.RequestType.SOCKET) {
            NetworkController.RequestType.HTTP -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params as NetworkObject
                    )
                    val httpType = ProfilePlanConnectRequestType().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(httpType)
                    val content = adapter.toJson(requestModel)
                    Logger.log("${network.TAG}", "request: $content")
                    val callback: Callback =
                        ProfilePlanConnectHttpCallback(network = network, req, obs)
                    network.apiClient.newCall(
                        Request.Builder().headers(network.accountConfig.getHeaders(false, true, network.defaultConfig.apiKey))
                            .post(RequestBody.create(MediaType.parse("UTF-8"), content))
                            .url(network.accountConfig.httpUrl).build()
                    ).enqueue(callback)
                } catch (ex: java.lang.Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    val responseModel: ResponseModel<ProfilePlanConnect.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    // Only error is passed here, so obs ends through resumeWithException below.
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanConnect", it)
                        // Unlike the validate path, the endpoint error itself is thrown to the
                        // caller.
                        obs.resumeWithException(it)
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    val requestModel: RequestModel<NetworkObject> = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params as NetworkObject
                    )
                    val socketType = ProfilePlanConnectRequestTypeSocket().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(socketType)
                    val content = adapter.toJson(requestModel)
                    // The timeout fires after 1000 * 60L = 60,000 ms and is handed the timer,
                    // network and obs so it can fail this call.
                    val timer = Timer()
                    timer.schedule(
                        ProfilePlanConnectTimeout(req, timer, network, obs),
                        1000 * 60L
                    )
                    // The JSON text is sent as its UTF-8 bytes wrapped in an okio ByteString.
                    val byteString = ByteString.of(*content.toByteArray(Charsets.UTF_8))
                    // The request is stored under req.id before anything is written to the socket,
                    // so the entry with its callback and timer already exists when a reply can
                    // arrive.
                    network.requests[req.id] = NetworkController.WebSocketRequest(
                        req.id,
                        byteString,
                        false,
                        timer,
                        ProfilePlanConnectSocketCallback(req, network, obs)
                    )
                    // Only SYNCED and CONNECTED write the frame now; in any other state the entry
                    // stays in network.requests with sent = false.
                    when (network.currentState) {
                        NetworkController.ConnectionState.SYNCED,
                        NetworkController.ConnectionState.CONNECTED -> {
                            network.socket.sendRequest(byteString)
                            val request = network.requests[req.id]
                            if (request != null) {
                                request.sent = true
                            }
                            network.requests[req.id] = request as NetworkController.WebSocketRequest
                            Logger.log("${network.TAG}", "sendRequest: $content")
                        }

                        else -> {
                            network.requests[req.id] =
                                network.requests[req.id] as NetworkController.WebSocketRequest
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    Logger.log("${network.TAG}", ex.message ?: ex.toString(), req.method, true)
                    val responseModel: ResponseModel<ProfilePlanConnect.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    // Only error is passed here, so obs ends through resumeWithException below.
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanConnect", it)
                        obs.resumeWithException(it)
                    }
                }
            }
            else -> {}
        }
    }
    //endregion

    //region ProfilePlan Validate
    suspend fun requestProfilePlanValidate(
        providerId: String,
        login: ProfilePlanValidate.Login,
        phone: String?
    ): ProfilePlanValidate.Response? = suspendCancellableCoroutine { obs ->
        val phoneToSend: ProfilePlanValidate.Phone? = phone?.let { ProfilePlanValidate.Phone(it) }
        // phone is optional; when it is null the credentials carry no Phone.
        val credentials = ProfilePlanValidate.Credentials(login, phoneToSend)
        val params = ProfilePlanValidate.Params(providerId, credentials)
        val req = ProfilePlanValidate(params)
        val network = getCore().network
        val type = NetworkController.RequestType.SOCKET
        // seconds until the pending socket request is failed
        val timeOut = 60L
        when (type) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // The HTTP path replaces req.id with a fresh UUID; the socket path keeps the
                    // id req already holds.
                    req.id = UUID.randomUUID().toString()
                    val requestModel =
                        RequestModel(req.id, req.version, req.method, req.params as NetworkObject)
                    val httpType = ProfilePlanValidateRequestType().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(httpType)
                    val content = adapter.toJson(requestModel)
                    Logger.log("${network.TAG}", "request: $content", false)
                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT takes headers and URL from defaultConfig; HTTP and HTTP_AUTH
                    // use accountConfig, with the first header flag true only for HTTP_AUTH.
                    if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    } else {
                        headers = network.accountConfig.getHeaders(
                            type == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            network.defaultConfig.apiKey
                        )
                        url = network.accountConfig.httpUrl
                    }
                    val callback: Callback =
                        ProfilePlanValidateHttpCallback(network = network, req, obs)
                    network.apiClient.newCall(
                        Request.Builder().headers(headers)
                            .post(RequestBody.create(MediaType.parse("UTF-8"), content))
                            .url(url).build()
                    ).enqueue(callback)
                } catch (ex: java.lang.Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    val responseModel: ResponseModel<ProfilePlanValidate.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    // Only error is passed here, so obs ends through the exception branch below.
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanValidate", it)
                        // The endpoint error is rethrown as a plain Exception carrying only its
                        // message.
                        obs.resumeWithException(Exception(it.message))
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    val requestModel: RequestModel<NetworkObject> = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params as NetworkObject
                    )
                    val socketType = ProfilePlanValidateRequestTypeSocket().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(socketType)
                    val content = adapter.toJson(requestModel)
                    val timer = Timer()
                    // 1000 * timeOut gives 60,000 ms for the default of 60.
                    timer.schedule(
                        ProfilePlanValidateTimeout(req, timer, network, obs),
                        1000 * timeOut
                    )
                    val byteString = ByteString.of(*content.toByteArray(Charsets.UTF_8))
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        byteString,
                        false,
                        timer,
                        ProfilePlanValidateSocketCallback(req, network, obs)
                    )
                    // Registered before the state check, so both branches below keep the same
                    // webSocketRequest under req.id.
                    network.requests[req.id] = webSocketRequest
                    when (network.currentState) {
                        NetworkController.ConnectionState.SYNCED,
                        NetworkController.ConnectionState.CONNECTED -> {
                            network.socket.sendRequest(webSocketRequest.byteString)
                            // Set only after sendRequest returns, so a throwing send leaves the
                            // entry marked unsent.
                            webSocketRequest.sent = true
                            network.requests[req.id] = webSocketRequest
                            Logger.log(
                                "${network.TAG}",
                                "sendRequest: $content",
                                false,
                                Logger.LogType.Debug
                            )
                        }

                        else -> {
                            network.requests[req.id] = webSocketRequest
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    Logger.log("${network.TAG}", ex.message ?: ex.toString(), req.method, true)
                    val responseModel: ResponseModel<ProfilePlanValidate.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanValidate", it)
                        obs.resumeWithException(Exception(it.message))
                    }
                }
            }
            else -> {}
        }
    }
    //endregion

    //Yoomoney
    fun startYookassa(
        activity: Context,
        confirmation: String?,
        paymentId: String,
        updateState: (value: String) -> Unit
    ): Boolean =
        confirmation?.let {
            // Registered on the default EventBus before the payment screen starts, so events
            // posted while it is open reach this controller.
            EventBus.getDefault().register(this)
            // activity must be a FragmentActivity; any other Context makes this cast throw.
            launchYooKassaPayment(
                it,
                activity as FragmentActivity,
                paymentId,
                updateState
            )
            // This is a non-local return from startYookassa, taken once the payment launch call
            // has been made.
            return true
        } ?: run {
            // A null confirmation reports an empty string and yields false.
            updateState.invoke("")
            false
        }


}
