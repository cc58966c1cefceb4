/*
 * Returns the current account's profile, serving it from the database when present and otherwise
 * requesting it from the network. A cached hit is emitted and completed straight away, and
 * WalletController is then asked to refresh it. Otherwise a ProfileGet request is encoded to JSON
 * and registered in networkController.requests under its id, with a 30 s ProfileGetTimeoutTask and
 * a ProfileGetDecodeAction completion. It is sent on the socket only when the connection is SYNCED
 * or CONNECTED. The timeout task, the decode action and the HTTP ProfileGetResponseCallback all
 * share the same emitter obs, so whichever of them handles the outcome ends the stream.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.UUID

import kotlin.text.Charsets

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.methods.profile.ProfileGet.Params
import nexus.wallet.methods.profile.ProfileGet.Response
import nexus.wallet.models.ProfileObject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody

import okio.ByteString

/**
 * Convenience internal action class that
 * handles database entry (if applicable) and
 * calling out to network to get a profile
 * object. This should pretty much only be used
 * by [WalletController] which wraps this in
 * the appropriate reactive and database type.
 *
 * @param currentAccount The current Nexus Account object,
 * this is used to check for existing profile objects just
 * before making an API call to get a profile.
 *
 * @param walletController The [WalletController] instance
 * that this [ProfileGetAction] is being called from, used to call
 * [WalletController.requestUpdateProfile] and passed on to the
 * response handlers.
 *
 * @param obs The [ObservableEmitter] that'll publish the desired
 * [ProfileObject], if there is an available one in the database
 * or in the network response.
 *
 * @see ProfileSaveAction
 * @see ProfileGetResponseCallback
 * @see ProfileGetRequestType
 * @see ProfileGetDecodeAction
 * @see ProfileGetSocketRequestToken
 * @see ProfileGetTimeoutTask
 */
internal class ProfileGetAction(
        private val currentAccount: Account,
        private val obs: ObservableEmitter<ProfileObject>,
        private val walletController: WalletController) : Function1<SQLiteDatabase, Unit> {

    /**
     * Runs against a database supplied by the caller; every result, including failures, goes out
     * through obs rather than a return value.
     */
    override fun invoke(database: SQLiteDatabase) {
        try {
            // Looks up a stored profile by the account id; a non-null hit ends the action here.
            ProfileObject
                    .findBy(database, currentAccount.accountId)
                    ?.also {
                        // Subscribers get the stored copy first. The refresh from
                        // requestUpdateProfile is triggered only after the stream is completed.
                        obs.onNext(it)
                        obs.onComplete()

                        walletController.requestUpdateProfile()
                        // A non-local return out of invoke, allowed because also is inline; it
                        // skips building any network request.
                        return
                    }


            val params = Params()
            val req = ProfileGet(params)
            val core = NCPCore.getInstance()

            val networkController = core.network
            // The transport is chosen here. SOCKET routes the request through
            // networkController.requests and the socket, while the HTTP_* values build an OkHttp
            // call.
            val requestType = NetworkController.RequestType.SOCKET
            // Converted to milliseconds when the timer is scheduled: 30 × 1000 = 30000 ms.
            val timeOutSeconds = 30L

            when (requestType) {
                NetworkController.RequestType.SOCKET -> {
                    try {
                        // Wraps id, version, method and params in a RequestModel and encodes it
                        // with the core JSON adapter. The adapter is resolved from the generic
                        // type captured by ProfileGetSocketRequestToken.
                        val requestJson = req.run {
                            val requestModel = RequestModel(
                                    id,
                                    version,
                                    method,
                                    this.params)

                            networkController.core.json.adapter<RequestModel<Params>>(
                                    ProfileGetSocketRequestToken().type)
                                    .toJson(requestModel)
                        }


                        // A new Timer for each request. It goes both to the timeout task and into
                        // the WebSocketRequest as timeOut, so the completion path can reach the
                        // same timer.
                        val timer = Timer()

                        // Fires once after 30000 ms with the same request, timer and emitter as
                        // the completion, so a missing reply still ends obs.
                        timer.schedule(
                                ProfileGetTimeoutTask(
                                        request = req,
                                        timer = timer,
                                        networkController = networkController,
                                        walletController = walletController,
                                        emitter = obs),
                                timeOutSeconds * 1000)

                        // The payload is the UTF-8 bytes of the JSON. sent starts false and is set
                        // to true only once the socket send has been issued.
                        val webSocketRequest = NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timeOut = timer,
                                completion = ProfileGetDecodeAction(
                                        request = req,
                                        networkController = networkController,
                                        walletController = walletController,
                                        emitter = obs))
                        // Registered before any send, so an entry keyed by req.id already exists
                        // by the time a reply with that id can arrive.
                        networkController.requests[req.id] = webSocketRequest

                        // Only these two connection states allow an immediate send.
                        if (networkController.currentState == NetworkController.ConnectionState.SYNCED ||
                                networkController.currentState == NetworkController.ConnectionState.CONNECTED) {
                            networkController.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            // Stores the same object again under the same key, now with sent =
                            // true.
                            networkController.requests[req.id] = webSocketRequest

                            Logger.log(
                                    networkController.TAG,
                                    "sendRequest: $requestJson",
                                    false,
                                    Logger.LogType.Debug
                            )
                        } else {
                            // When the socket is not ready, the request stays in the map unsent,
                            // with sent = false.
                            networkController.requests[req.id] = webSocketRequest
                        }
                    } catch (e: Exception) {
                        // Encoding or scheduling failed; the message is logged together with the
                        // request method.
                        Logger.log(
                                networkController.TAG,
                                e.message ?: e.toString(),
                                req.method,
                                true)


                        // The failure is wrapped as a ResponseModel carrying requestEncodeError
                        // and handled like a reply. A result would be saved through
                        // ProfileSaveAction, and an error is logged and delivered with tryOnError.
                        // Unlike onError, tryOnError does not route to the global RxJava handler
                        // when the emitter is already disposed.
                        req
                                .run { ResponseModel<Response>(method, id, version, null, EndpointError.requestEncodeError) }
                                .let {
                                    it.result?.run {
                                        NCPCore.getInstance().database.run(
                                                ProfileSaveAction(
                                                        walletController,
                                                        this,
                                                        obs))
                                    }
                                    it.error?.also { e ->
                                        Logger.log(e)
                                        obs.tryOnError(e)
                                    }
                                }
                    }
                }
                else -> {
                    try {
                        // The HTTP path gives the request a fresh random UUID as its id before
                        // encoding.
                        req.id = UUID.randomUUID().toString()

                        val request = req.run {
                            val requestModel = RequestModel(
                                    id,
                                    version,
                                    method,
                                    this.params)

                            networkController.core.json.adapter<RequestModel<Params>>(
                                    ProfileGetRequestType().type)
                                    .toJson(requestModel)
                        }

                        Logger.log(networkController.TAG, "request: $request", false)

                        // HTTP_DEFAULT uses the default config without auth. Every other type uses
                        // the account config, with auth only for HTTP_AUTH and the default API key
                        // passed along.
                        val headers = when (requestType) {
                            NetworkController.RequestType.HTTP_DEFAULT -> {
                                networkController
                                        .defaultConfig
                                        .getHeaders(
                                                auth = false,
                                                jsonContent = true)
                            }
                            else -> {
                                networkController
                                        .accountConfig
                                        .getHeaders(
                                                auth = (requestType == NetworkController.RequestType.HTTP_AUTH),
                                                jsonContent = true,
                                                defaultApiKey = networkController.defaultConfig.apiKey)
                            }
                        }

                        // The URL is chosen by the same rule as the headers: default config for
                        // HTTP_DEFAULT, account config otherwise.
                        val apiUrl = when (requestType) {
                            NetworkController.RequestType.HTTP_DEFAULT -> networkController.defaultConfig.httpUrl
                            else -> networkController.accountConfig.httpUrl
                        }

                        // The call is asynchronous. ProfileGetResponseCallback receives the response
                        // and publishes to obs.
                        networkController
                                .apiClient
                                .newCall(Request.Builder()
                                        .headers(headers)
                                        .post(RequestBody.create(
                                                "UTF-8".toMediaTypeOrNull(),
                                                request))
                                        .url(apiUrl)
                                        .build())
                                .enqueue(ProfileGetResponseCallback(
                                        networkController,
                                        req,
                                        walletController,
                                        obs))
                    } catch (e: Exception) {
                        // An encoding failure on the HTTP path is handled the same way as on the
                        // socket path.
                        Logger.log("${networkController.TAG}:encode", e, true)

                        req
                                .run { ResponseModel<Response>(method, id, version, null, EndpointError.requestEncodeError) }
                                .let {
                                    it.result?.run { NCPCore.getInstance().database.run(ProfileSaveAction(walletController, this, obs)) }
                                    it.error?.also { e ->
                                        Logger.log(e)
                                        obs.tryOnError(e)
                                    }
                                }


                    }
                }
            }
        } catch (e: Exception) {
            // Catches anything not handled inside, such as a failing database lookup. It uses
            // onError, which sends the error to the global RxJava handler if the emitter is
            // already disposed.
            Logger.log("profileGet", e.toString())
            obs.onError(e)
        }
    }
}
