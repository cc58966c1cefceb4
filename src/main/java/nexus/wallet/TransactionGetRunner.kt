/*
 * Looks up a transaction by id in the local database and, when it is missing, requests it from the
 * node, reporting the outcome through an RxJava emitter. A cached row is emitted and the stream
 * completed at once. Otherwise a TransactionGet request is encoded and then either posted over
 * HTTP with a TransactionGetCallback or registered in the network controller's request map with a
 * timeout task and a TransactionGetResponseHandler. Encoding failures become a ResponseModel
 * carrying requestEncodeError, and other exceptions go straight to onError.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.transaction.TransactionGet
import nexus.wallet.models.TransactionObject
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString.Companion.toByteString

/**
 * Takes the transaction id to fetch, the emitter that receives the transaction or an error, and
 * the controller used to save transactions.
 */
internal class TransactionGetRunner(
        private val transactionId: String,
        private val obs: ObservableEmitter<TransactionObject>,
        private val walletController: WalletController
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        try {
            // A locally stored transaction short-circuits the network: it is emitted, the stream
            // is completed, and the return skips the request.
            TransactionObject.findBy(db, transactionId)?.let {
                obs.onNext(it)
                obs.onComplete()
                return
            }
            val req = TransactionGet(TransactionGet.Params(transactionId))
            val nc = NCPCore.getInstance().network
            val requestType = NetworkController.RequestType.SOCKET
            // The timeout is in seconds; the socket path multiplies it by 1000, which gives a
            // 30000 ms timer.
            val timeout = 30L

            when(requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // Each HTTP request gets a fresh random UUID as its id before encoding, so
                        // the new id is carried in the JSON body.
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                        val reqType = object : TypeToken<RequestModel<TransactionGet.Params>>() {}.type
                        val adapter = nc.core.json.adapter<RequestModel<TransactionGet.Params>>(reqType)
                        val requestBody = requestModel.let {
                            val body = adapter.toJson(it)
                            Logger.log(nc.TAG, "request: $body", false)
                            RequestBody.create("UTF-8".toMediaTypeOrNull(), body)
                        }
                        val apiHeaders: Headers
                        val url: String
                        // HTTP_DEFAULT uses the default config's headers and URL. The other HTTP
                        // types use the account config, with the auth flag set only for HTTP_AUTH
                        // and the default API key passed along.
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            apiHeaders = nc.defaultConfig.getHeaders(false, true)
                            url = "${nc.defaultConfig.httpUrl}"
                        } else {
                            apiHeaders = nc.accountConfig.getHeaders((requestType == NetworkController.RequestType.HTTP_AUTH), true, nc.defaultConfig.apiKey)
                            url = "${nc.accountConfig.httpUrl}"
                        }
                        val httpRequest = Request.Builder().headers(apiHeaders).post(requestBody!!).url(url).build()
                        // The call runs asynchronously, and TransactionGetCallback receives the
                        // database handle and emitter so it can finish the stream later.
                        nc.apiClient.newCall(httpRequest).enqueue(TransactionGetCallback(nc, req, walletController, db, obs))
                    } catch (ex: Exception) {
                        Logger.log("${nc.TAG}:encode", ex, true)
                        // An encoding failure builds a ResponseModel with requestEncodeError. Its
                        // result, if any, is saved and emitted, and its error is logged and sent
                        // to onError.
                        val errorResponse: ResponseModel<TransactionGet.Response> =
                                ResponseModel(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                        errorResponse.result?.let {
                            walletController.saveTransaction(arrayOf(it)).firstOrNull()?.let { account ->
                                obs.onNext(account)
                                obs.onComplete()
                            } ?: obs.onError(WalletController.WalletControllerError.transactionSaveError.error)
                        }
                        errorResponse.error?.let {
                            Logger.log(it)
                            obs.onError(it)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                        val reqType = object : TypeToken<RequestModel<TransactionGet.Params>>() {}.type
                        val adapter = nc.core.json.adapter<RequestModel<TransactionGet.Params>>(reqType)
                        val body = adapter.toJson(requestModel)

                        val timer = Timer()
                        // The timeout task is scheduled once, after 1000 * 30 = 30000 ms, and
                        // receives the timer together with the request and the emitter.
                        timer.schedule(TransactionGetTimeoutTask(req, timer, nc, walletController, db, obs), (1000 * timeout))
                        // The pending entry bundles the encoded bytes, a sent flag, the timer and
                        // the handler meant to complete the emitter.
                        val wsRequest = NetworkController.WebSocketRequest(req.id, body.toByteArray().toByteString(), sent = false, timeOut = timer, completion = TransactionGetResponseHandler(req, nc, walletController, db, obs))
                        nc.requests[req.id] = wsRequest
                        // The request is sent immediately only when the connection is CONNECTED or
                        // SYNCED. In any other state it stays registered with sent = false.
                        if (nc.currentState == NetworkController.ConnectionState.SYNCED || nc.currentState == NetworkController.ConnectionState.CONNECTED) {
                            nc.socket.sendRequest(wsRequest.byteString)
                            // The flag is set only after sendRequest returns, and the entry is
                            // then stored again under the same id.
                            wsRequest.sent = true
                            nc.requests[req.id] = wsRequest
                            Logger.log(nc.TAG, "sendRequest: $body", false, Logger.LogType.Debug)
                        } else {
                            nc.requests[req.id] = wsRequest
                        }
                    } catch (ex: Exception) {
                        // The logged text is the exception message, or the exception itself when
                        // the message is null.
                        val errorMessage = ex.message ?: ex
                        Logger.log(nc.TAG, errorMessage.toString(), req.method, true)
                        val errorResponse: ResponseModel<TransactionGet.Response> =
                                ResponseModel(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                        errorResponse.result?.let {
                            walletController.saveTransaction(arrayOf(it)).firstOrNull()?.let { account ->
                                obs.onNext(account)
                                obs.onComplete()
                            } ?: obs.onError(WalletController.WalletControllerError.transactionSaveError.error)
                        }
                        errorResponse.error?.let {
                            Logger.log(it)
                            obs.onError(it)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any other exception, such as one from the database lookup, is passed to the emitter
            // and then logged.
            obs.onError(ex)
            Logger.log("WalletController:requestTransactionGet", ex.toString())
        }
    }
}

/**
 * These type tokens capture the generic request and response model types of TransactionGet for the
 * JSON adapters.
 */
internal class TransactionGetRequestToken : TypeToken<RequestModel<TransactionGet.Params>>()
internal class TransactionGetSocketRequestToken : TypeToken<RequestModel<TransactionGet.Params>>()
internal class TransactionGetResponseToken : TypeToken<ResponseModel<TransactionGet.Response>>()
