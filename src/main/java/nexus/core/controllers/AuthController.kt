/*
 * Sends four authentication requests (code sending, code resending, code validation and sign-in)
 * as cold RxJava Observables through the core's network controller. Each call builds its endpoint
 * object, gives it a fresh UUID, serializes a RequestModel with the core's JSON adapter, picks
 * headers and URL from the network's default or account config, and enqueues an OkHttp call whose
 * endpoint-specific callback later feeds the emitter. A socket path, chosen by the same
 * requestType switch, instead registers a WebSocketRequest with a 30-second timer in
 * network.requests and sends it when the connection is up. Failures while building or enqueuing a
 * request become a requestEncodeError on the emitter. Work runs on the IO scheduler, and results
 * arrive on the Android main thread.
 */
package nexus.core.controllers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import kotlin.text.Charsets
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ReSendCode
import nexus.core.methods.auth.SendCode
import nexus.core.methods.auth.SignIn
import nexus.core.methods.auth.ValidCode
import nexus.core.util.Logger
import nexus.core.util.Logger.LogType
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Registers itself in core.storage when built, and the constructor is internal, so instances come
 * from within the module. The class holds no fields of its own: every request reads core.network
 * when it is subscribed.
 */
class AuthController internal constructor(core: NCPCore) : AnyController(core) {

    init {
        // Stored under the key "AuthController" during construction, so the instance can be
        // reached through core.storage as soon as the constructor returns. Building a second
        // controller calls set again with the same key.
        core.storage.set<AuthController>("AuthController", this)
    }

    /**
     * The three lifecycle hooks from AnyController are empty, so switching account, socket state
     * changes and resync leave this controller unchanged. It keeps no state those events could
     * affect. The socket branch below reads network.currentState once, at send time, rather than
     * reacting to these hooks.
     */
    override fun switchAccount(account: Account) {}

    override fun socketChange(state: ConnectionState) {}

    override fun reSync() {}

    /****************************** SendCode **********************************/
    fun sendCode(phoneNumber: String?, email: String?): Observable<SendCode.Response> {
         // Observable.create is cold: nothing is built or sent until subscription, and each
         // subscriber gets its own SendCode request with its own UUID.
         // subscribeOn(Schedulers.io()) runs this block, including serialization and the enqueue
         // call, on an IO thread. observeOn(mainThread) delivers the response or error to the
         // subscriber on the Android main thread. Both phoneNumber and email may be null and go
         // into SendCode.Params as they are.
         return Observable.create<SendCode.Response> { emitter ->
            val params = SendCode.Params(phoneNumber, email)
                    val req = SendCode(params)
                     val network = core.network
                     // Fixed to HTTP_DEFAULT, so the when below takes the HTTP branch and headers
                     // and URL come from defaultConfig. Setting SOCKET would switch to the
                     // WebSocket path. HTTP or HTTP_AUTH would use accountConfig instead.
                     val requestType = RequestType.HTTP_DEFAULT
                     // In seconds. Only the socket branch reads it, as a 1000 * 30 = 30,000 ms
                     // timer. The HTTP branch relies on whatever timeouts apiClient is configured
                     // with.
                     val timeOut = 30L
                     when (requestType) {
                         RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                             var requestBody: String? = null
                             // The outer try covers the cast, id assignment, model building,
                             // serialization and logging. Any exception there ends in
                             // requestEncodeError before a network call is made.
                             try {
                                  // The id is set before RequestModel is built because the model
                                  // reads req.id at construction. The same req object is then
                                  // handed to the callback, so the id in the body matches the one
                                  // the callback sees. Example: two subscriptions to one returned
                                  // Observable produce two different ids.
                                  val tmpReq =  (req as EndpointRequestType<SendCode.Params, SendCode.Response>)
                                  tmpReq.id = UUID.randomUUID().toString()
                                  // RequestModel takes id, version, method and params in that
                                  // order. If SendCode.Params is not a NetworkObject, the cast
                                  // throws ClassCastException, which the outer catch reports as an
                                  // encode error.
                                  val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                )
                                // The adapter for RequestModel<NetworkObject> is looked up with
                                // the Type that SendCodeRequestTypeToken().type returns. toJson
                                // then turns the model into the request body string.
                                requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                     SendCodeRequestTypeToken().type
                                ).toJson(requestModel)
                                    // Logs the whole serialized body, params included, under
                                    // network.TAG with the error flag false.
                                    Logger.log(
                                     network.TAG,
                                     "request: $requestBody",
                                     false
                                )
                                 // The inner try covers header and URL lookup, building the
                                 // request and enqueuing it. Failures there are reported with the
                                 // same requestEncodeError as serialization failures.
                                 try {
                                          val headers: Headers
                                          val url: String
                                     // HTTP_DEFAULT uses defaultConfig.getHeaders(false, true) and
                                     // its httpUrl. The other two HTTP types use accountConfig,
                                     // passing true as the first flag only for HTTP_AUTH, plus
                                     // defaultConfig.apiKey. So HTTP gives (false, true, apiKey)
                                     // and HTTP_AUTH gives (true, true, apiKey).
                                     if (RequestType.HTTP_DEFAULT == requestType) {
                                         headers = network.defaultConfig
                                             .getHeaders(false, true)
                                         url = network.defaultConfig.httpUrl
                                     } else {
                                         headers =
                                             network.accountConfig.getHeaders(
                                                 requestType === RequestType.HTTP_AUTH,
                                                 true,
                                                 network.defaultConfig.apiKey
                                             )
                                         url = network.accountConfig.httpUrl
                                     }
                                     // Posts the serialized body to the chosen URL. enqueue
                                     // returns at once and the create block ends here.
                                     // SendCodeCallback, given network, req and emitter, later
                                     // emits the response or error from an OkHttp dispatcher
                                     // thread, and observeOn then moves it to the main thread.
                                     network.apiClient.newCall(
                                         Request.Builder()
                                             .headers(headers)
                                             .post(
                                                 RequestBody.create(
                                                     "UTF-8".toMediaTypeOrNull(),
                                                     requestBody
                                                 )
                                             )
                                             .url(url)
                                             .build()
                                     ).enqueue(
                                         SendCodeCallback(
                                             network,
                                             (req as EndpointRequestType<SendCode.Params, SendCode.Response>), emitter
                                         )
                                     )
                                 }catch (ex: Exception){
                                     // The tag gets an ":encode" suffix and the error flag is
                                     // true, whichever step of the inner block failed.
                                     Logger.log(
                                         network.TAG + ":encode",
                                         ex,
                                         true
                                     )
                                     // The fallback model carries null in the fourth position and
                                     // requestEncodeError in the fifth, along with the request's
                                     // method, id and version.
                                     val errorResponse =
                                         ResponseModel(
                                             req.method,
                                             req.id,
                                             req.version,
                                             null,
                                             EndpointError.requestEncodeError
                                         )
                                     // If the model holds a result, it is emitted once and the
                                     // stream completes.
                                     errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete(); }
                                     // If it holds an error, tryOnError fails the stream. Unlike
                                     // onError, it returns false and does nothing when the emitter
                                     // is already disposed or terminated, so a late failure after
                                     // unsubscription is dropped instead of reaching the global
                                     // RxJavaPlugins handler.
                                     errorResponse.error?.let {
                                         emitter.tryOnError(
                                             it
                                         )
                                     }
                                 }
                             }catch(ex: Exception){
                                 // Same recovery as the inner catch. This one is reached when the
                                 // cast, serialization or request logging fails, before any
                                 // headers are read.
                                 Logger.log(
                                     network.TAG + ":encode",
                                     ex,
                                     true
                                 )
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                         // Runs when requestType is SOCKET. Here the request is matched to its
                         // reply through network.requests by id, and a timer bounds the wait in
                         // place of an HTTP callback.
                         RequestType.SOCKET -> {
                             var requestBody: String? = null
                             try {
                                 val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                 )
                                 // Serialized with the type from SendCodeRequestTypeToken2, a
                                 // different token from the HTTP branch. No new id is assigned on
                                 // this path, so req.id is whatever the SendCode object already
                                 // holds.
                                 requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                         SendCodeRequestTypeToken2().type
                                     ).toJson(requestModel)
                                 // One Timer per request. The timeout task fires after 1000 *
                                 // timeOut = 30,000 ms and receives the timer, network and
                                 // emitter; the timer is also stored in the WebSocketRequest.
                                 // Because the timer starts before the connection check, the 30
                                 // seconds include time spent waiting for a connection.
                                 val tmpTimer = Timer()
                                 tmpTimer.schedule(
                                     SendCodeTimeoutTask(
                                         req,
                                         tmpTimer,
                                         network,
                                         emitter
                                     ),
                                     1000 * timeOut
                                 )
                                 // Holds the id, the body as UTF-8 bytes (spread into the vararg
                                 // of ByteString.of), false in the third position, the timer, and
                                 // the SendCodeDecodeHandler that receives req, network and
                                 // emitter.
                                 val wsRequest = WebSocketRequest(
                                     req.id,
                                     ByteString.of(*requestBody.toByteArray(charset = Charsets.UTF_8)),
                                     false,
                                     tmpTimer,
                                     SendCodeDecodeHandler(
                                         req,
                                         network,
                                         emitter
                                     )
                                 )
                                 // Stored before sending so that a reply arriving right after
                                 // sendRequest can already be matched by id.
                                 network.requests.put(
                                     req.id,
                                     wsRequest
                                 )
                                 // Only SYNCED and CONNECTED allow an immediate send. In any other
                                 // state the entry stays in network.requests with sent false, and
                                 // this method does not send it.
                                 if (ConnectionState.SYNCED == network.currentState || ConnectionState.CONNECTED == network.currentState) {
                                     // After sending, sent is set true and the same object is put
                                     // again under the same id.
                                     network.socket.sendRequest(wsRequest.byteString)
                                     wsRequest.sent = true
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                     // Debug-level log of the full body.
                                     Logger.log(
                                             network.TAG,
                                         "sendRequest: $requestBody",
                                         false,
                                             LogType.Debug
                                     )
                                 } else {
                                     // Puts the same object again under the same id; the entry
                                     // from the earlier put is already there.
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                 }
                             } catch (ex: Exception) {
                                 // This Logger.log overload also takes req.method. The message
                                 // falls back to toString() when the exception has no message.
                                 Logger.log(
                                     network.TAG,
                                     ex.message ?: ex.toString(),
                                     req.method,
                                     true
                                 )
                                 // Same fallback model and emitter handling as the HTTP branch.
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                     }
            }
        .subscribeOn(
            Schedulers.io()
        )
        .observeOn(
            AndroidSchedulers.mainThread()
        )
    }
    /****************************** ReSendCode **********************************/
    fun reSendCode(phoneNumber: String, codeId: String, sms: Boolean): Observable<ReSendCode.Response> {
         // Same cold create, IO scheduling and main-thread delivery as sendCode. Each subscription
         // builds a ReSendCode request from phoneNumber, codeId and sms, all non-null here, and
         // gets a fresh UUID.
         return Observable.create<ReSendCode.Response> { emitter ->
            val params = ReSendCode.Params(phoneNumber, codeId, sms)
                    val req = ReSendCode(params)
                     val network = core.network
                     // Fixed to HTTP_DEFAULT, so only the default-config HTTP branch runs for this
                     // call.
                     val requestType = RequestType.HTTP_DEFAULT
                     // Only the socket branch uses it: 30 seconds gives a 30,000 ms timer.
                     val timeOut = 30L
                     when (requestType) {
                         RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                             var requestBody: String? = null
                             // Any failure from here through the request log, for example a params
                             // class that is not a NetworkObject, is caught by the outer handler
                             // below.
                             try {
                                  val tmpReq =  (req as EndpointRequestType<ReSendCode.Params, ReSendCode.Response>)
                                  // A new UUID per subscription. It is set on req before the model
                                  // copies it, and the same req reaches ReSendCodeCallback.
                                  tmpReq.id = UUID.randomUUID().toString()
                                  val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                )
                                // The body is produced with the adapter for the type from
                                // ReSendCodeRequestTypeToken.
                                requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                     ReSendCodeRequestTypeToken().type
                                ).toJson(requestModel)
                                    // The full serialized body is logged here with the error flag
                                    // false.
                                    Logger.log(
                                     network.TAG,
                                     "request: $requestBody",
                                     false
                                )
                                 try {
                                          val headers: Headers
                                          val url: String
                                     // With HTTP_DEFAULT this is defaultConfig.getHeaders(false,
                                     // true). HTTP_AUTH would call accountConfig.getHeaders(true,
                                     // true, apiKey) instead.
                                     if (RequestType.HTTP_DEFAULT == requestType) {
                                         headers = network.defaultConfig
                                             .getHeaders(false, true)
                                         url = network.defaultConfig.httpUrl
                                     } else {
                                         headers =
                                             network.accountConfig.getHeaders(
                                                 requestType === RequestType.HTTP_AUTH,
                                                 true,
                                                 network.defaultConfig.apiKey
                                             )
                                         url = network.accountConfig.httpUrl
                                     }
                                     // Asynchronous: the block returns after enqueue, and
                                     // ReSendCodeCallback completes or fails the emitter when the
                                     // call finishes.
                                     network.apiClient.newCall(
                                         Request.Builder()
                                             .headers(headers)
                                             .post(
                                                 RequestBody.create(
                                                     "UTF-8".toMediaTypeOrNull(),
                                                     requestBody
                                                 )
                                             )
                                             .url(url)
                                             .build()
                                     ).enqueue(
                                         ReSendCodeCallback(
                                             network,
                                             (req as EndpointRequestType<ReSendCode.Params, ReSendCode.Response>), emitter
                                         )
                                     )
                                 }catch (ex: Exception){
                                     // Failures in header lookup, request building and enqueue are
                                     // all logged under TAG + ":encode".
                                     Logger.log(
                                         network.TAG + ":encode",
                                         ex,
                                         true
                                     )
                                     val errorResponse =
                                         ResponseModel(
                                             req.method,
                                             req.id,
                                             req.version,
                                             null,
                                             EndpointError.requestEncodeError
                                         )
                                     // Runs only if the fallback model holds a result; one value
                                     // is then emitted, followed by completion.
                                     errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete(); }
                                     // tryOnError delivers the encode error unless the subscriber
                                     // has already disposed, in which case the error is dropped.
                                     errorResponse.error?.let {
                                         emitter.tryOnError(
                                             it
                                         )
                                     }
                                 }
                             }catch(ex: Exception){
                                 // Reached when the body could not be built, so no HTTP call has
                                 // been made.
                                 Logger.log(
                                     network.TAG + ":encode",
                                     ex,
                                     true
                                 )
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                         // Socket path for ReSendCode, selected only when requestType is SOCKET.
                         RequestType.SOCKET -> {
                             var requestBody: String? = null
                             try {
                                 val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                 )
                                 // Uses ReSendCodeRequestTypeToken2 for the adapter type. The id
                                 // is not regenerated on this path.
                                 requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                         ReSendCodeRequestTypeToken2().type
                                     ).toJson(requestModel)
                                 // Timeout of 1000 * 30 = 30,000 ms via ReSendCodeTimeoutTask,
                                 // started before the request is stored or sent.
                                 val tmpTimer = Timer()
                                 tmpTimer.schedule(
                                     ReSendCodeTimeoutTask(
                                         req,
                                         tmpTimer,
                                         network,
                                         emitter
                                     ),
                                     1000 * timeOut
                                 )
                                 // The reply is decoded by ReSendCodeDecodeHandler, which receives
                                 // the same req, network and emitter as the timeout task.
                                 val wsRequest = WebSocketRequest(
                                     req.id,
                                     ByteString.of(*requestBody.toByteArray(charset = Charsets.UTF_8)),
                                     false,
                                     tmpTimer,
                                     ReSendCodeDecodeHandler(
                                         req,
                                         network,
                                         emitter
                                     )
                                 )
                                 // Keyed by req.id so the reply can be routed to its handler.
                                 network.requests.put(
                                     req.id,
                                     wsRequest
                                 )
                                 // Sends now only when the socket is SYNCED or CONNECTED.
                                 // Otherwise the entry waits in the map with sent false.
                                 if (ConnectionState.SYNCED == network.currentState || ConnectionState.CONNECTED == network.currentState) {
                                     network.socket.sendRequest(wsRequest.byteString)
                                     wsRequest.sent = true
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                     Logger.log(
                                             network.TAG,
                                         "sendRequest: $requestBody",
                                         false,
                                             LogType.Debug
                                     )
                                 } else {
                                     // The same object is put again under the same key.
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                 }
                             } catch (ex: Exception) {
                                 // Logs the message, or toString() if it is null, together with
                                 // req.method.
                                 Logger.log(
                                     network.TAG,
                                     ex.message ?: ex.toString(),
                                     req.method,
                                     true
                                 )
                                 // requestEncodeError fallback, emitted the same way as in the
                                 // HTTP branch.
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                     }
            }
        .subscribeOn(
            Schedulers.io()
        )
        .observeOn(
            AndroidSchedulers.mainThread()
        )
    }
    /****************************** ValidCode **********************************/
    fun validCode(phoneNumber: String?, email: String?, codeId: String, code: String): Observable<ValidCode.Response> {
         // Cold Observable built on the IO scheduler and observed on the main thread. phoneNumber
         // and email are nullable while codeId and code are required, and all four go into
         // ValidCode.Params unchanged.
         return Observable.create<ValidCode.Response> { emitter ->
            val params = ValidCode.Params(phoneNumber, email, codeId, code)
                    val req = ValidCode(params)
                     val network = core.network
                     // HTTP_DEFAULT, so the request goes to defaultConfig.httpUrl with
                     // defaultConfig.getHeaders(false, true).
                     val requestType = RequestType.HTTP_DEFAULT
                     // Used only to arm the socket-path timer: 30 × 1000 = 30,000 ms.
                     val timeOut = 30L
                     when (requestType) {
                         RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                             var requestBody: String? = null
                             // The cast, UUID assignment, model build and serialization share this
                             // try. The log statement below prints only the method name.
                             try {
                                  val tmpReq =  (req as EndpointRequestType<ValidCode.Params, ValidCode.Response>)
                                  // Fresh id per subscription, assigned before the model reads it.
                                  tmpReq.id = UUID.randomUUID().toString()
                                  val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                )
                                // Here the adapter type comes from ValidCodeParamsType, while the
                                // socket branch uses ValidCodeRequestParamsType.
                                requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                     ValidCodeParamsType().type
                                ).toJson(requestModel)
                                    // The body carries the code and codeId, so only the method is logged.
                                    Logger.log(
                                     network.TAG,
                                     "request: ${req.method}",
                                     false
                                )
                                 // Keeps failures that happen after a body exists apart from
                                 // failures while building it; both end in requestEncodeError.
                                 try {
                                          val headers: Headers
                                          val url: String
                                     // Branches on requestType: default config for HTTP_DEFAULT;
                                     // otherwise account config, with the auth flag set only for
                                     // HTTP_AUTH.
                                     if (RequestType.HTTP_DEFAULT == requestType) {
                                         headers = network.defaultConfig
                                             .getHeaders(false, true)
                                         url = network.defaultConfig.httpUrl
                                     } else {
                                         headers =
                                             network.accountConfig.getHeaders(
                                                 requestType === RequestType.HTTP_AUTH,
                                                 true,
                                                 network.defaultConfig.apiKey
                                             )
                                         url = network.accountConfig.httpUrl
                                     }
                                     // Enqueues the POST. ValidCodeCallback receives network, req
                                     // and emitter and emits the response.
                                     network.apiClient.newCall(
                                         Request.Builder()
                                             .headers(headers)
                                             .post(
                                                 RequestBody.create(
                                                     "UTF-8".toMediaTypeOrNull(),
                                                     requestBody
                                                 )
                                             )
                                             .url(url)
                                             .build()
                                     ).enqueue(
                                         ValidCodeCallback(
                                             network,
                                             (req as EndpointRequestType<ValidCode.Params, ValidCode.Response>), emitter
                                         )
                                     )
                                 }catch (ex: Exception){
                                     // Logged as an error under TAG + ":encode".
                                     Logger.log(
                                         network.TAG + ":encode",
                                         ex,
                                         true
                                     )
                                     val errorResponse =
                                         ResponseModel(
                                             req.method,
                                             req.id,
                                             req.version,
                                             null,
                                             EndpointError.requestEncodeError
                                         )
                                     // onNext then onComplete, only when the fallback model
                                     // carries a result.
                                     errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete(); }
                                     // The error path. tryOnError returns false without effect if
                                     // the emitter is already terminated or disposed.
                                     errorResponse.error?.let {
                                         emitter.tryOnError(
                                             it
                                         )
                                     }
                                 }
                             }catch(ex: Exception){
                                 // Covers serialization or cast failures, which happen before any
                                 // network work.
                                 Logger.log(
                                     network.TAG + ":encode",
                                     ex,
                                     true
                                 )
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                         // Socket path for ValidCode.
                         RequestType.SOCKET -> {
                             var requestBody: String? = null
                             try {
                                 val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                 )
                                 // Adapter type from ValidCodeRequestParamsType. This path keeps
                                 // req.id as the ValidCode object holds it.
                                 requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                         ValidCodeRequestParamsType().type
                                     ).toJson(requestModel)
                                 // ValidCodeTimeoutTask is scheduled for 30,000 ms on a Timer of
                                 // its own.
                                 val tmpTimer = Timer()
                                 tmpTimer.schedule(
                                     ValidCodeTimeoutTask(
                                         req,
                                         tmpTimer,
                                         network,
                                         emitter
                                     ),
                                     1000 * timeOut
                                 )
                                 // Replies on this path are handled by ValidCodeResponseHandler.
                                 val wsRequest = WebSocketRequest(
                                     req.id,
                                     ByteString.of(*requestBody.toByteArray(charset = Charsets.UTF_8)),
                                     false,
                                     tmpTimer,
                                     ValidCodeResponseHandler(
                                         req,
                                         network,
                                         emitter
                                     )
                                 )
                                 // Registered under req.id before any send attempt, so an
                                 // immediate reply finds it.
                                 network.requests.put(
                                     req.id,
                                     wsRequest
                                 )
                                 // Immediate send only in the SYNCED or CONNECTED state.
                                 if (ConnectionState.SYNCED == network.currentState || ConnectionState.CONNECTED == network.currentState) {
                                     network.socket.sendRequest(wsRequest.byteString)
                                     wsRequest.sent = true
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                     // Logs the full serialized body at debug level.
                                     Logger.log(
                                             network.TAG,
                                         "sendRequest: $requestBody",
                                         false,
                                             LogType.Debug
                                     )
                                 } else {
                                     // Re-stores the same entry under the same id.
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                 }
                             } catch (ex: Exception) {
                                 // Message or toString() fallback, tagged with the method.
                                 Logger.log(
                                     network.TAG,
                                     ex.message ?: ex.toString(),
                                     req.method,
                                     true
                                 )
                                 // Encode-error fallback, with the same emission rules as above.
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                     }
            }
        .subscribeOn(
            Schedulers.io()
        )
        .observeOn(
            AndroidSchedulers.mainThread()
        )
    }
    /****************************** SignIn **********************************/
    fun signIn(usernameType: String, username: String, password: String): Observable<SignIn.Response> {
         // Captures the controller so the create lambda reads controller.core.network; this is the
         // same core the other methods use directly.
         val controller = this
        // Cold: each subscription sends its own sign-in request with a new UUID, built on an IO
        // thread and delivered on the main thread.
        return Observable.create<SignIn.Response> { emitter ->
            val params = SignIn.Params(usernameType, username, password)
                    val req = SignIn(params)
                     val network = controller.core.network
                     // HTTP_DEFAULT: default headers and URL, no account config.
                     val requestType = RequestType.HTTP_DEFAULT
                     // Socket-path timeout in seconds; 30 gives 30,000 ms.
                     val timeOut = 30L
                     when (requestType) {
                         RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                             var requestBody: String? = null
                             // The outer try covers the cast, id, model and serialization.
                             try {
                                  val tmpReq =  (req as EndpointRequestType<SignIn.Params, SignIn.Response>)
                                  // The id is set here, before RequestModel reads it, and
                                  // SignInCallback gets this same req.
                                  tmpReq.id = UUID.randomUUID().toString()
                                  val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                )
                                // Adapter type taken from SignInParamsType.
                                requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                     SignInParamsType().type
                                ).toJson(requestModel)
                                    // the body carries the password, so only the method is logged
                                    Logger.log(
                                     network.TAG,
                                     "request: ${req.method}",
                                     false
                                )
                                 // Inner try for headers, URL, request build and enqueue.
                                 try {
                                          val headers: Headers
                                          val url: String
                                     // HTTP_DEFAULT uses defaultConfig.getHeaders(false, true).
                                     // The other HTTP types use accountConfig with the HTTP_AUTH
                                     // flag and defaultConfig.apiKey.
                                     if (RequestType.HTTP_DEFAULT == requestType) {
                                         headers = network.defaultConfig
                                             .getHeaders(false, true)
                                         url = network.defaultConfig.httpUrl
                                     } else {
                                         headers =
                                             network.accountConfig.getHeaders(
                                                 requestType === RequestType.HTTP_AUTH,
                                                 true,
                                                 network.defaultConfig.apiKey
                                             )
                                         url = network.accountConfig.httpUrl
                                     }
                                     // Asynchronous POST; SignInCallback later emits the result or
                                     // error.
                                     network.apiClient.newCall(
                                         Request.Builder()
                                             .headers(headers)
                                             .post(
                                                 RequestBody.create(
                                                     "UTF-8".toMediaTypeOrNull(),
                                                     requestBody
                                                 )
                                             )
                                             .url(url)
                                             .build()
                                     ).enqueue(
                                         SignInCallback(
                                             network,
                                             (req as EndpointRequestType<SignIn.Params, SignIn.Response>), emitter
                                         )
                                     )
                                 }catch (ex: Exception){
                                     // Logged under TAG + ":encode" with the error flag true.
                                     Logger.log(
                                         network.TAG + ":encode",
                                         ex,
                                         true
                                     )
                                     val errorResponse =
                                         ResponseModel(
                                             req.method,
                                             req.id,
                                             req.version,
                                             null,
                                             EndpointError.requestEncodeError
                                         )
                                     // Emits a result and completes only if the fallback model
                                     // holds one.
                                     errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete(); }
                                     // Delivers the encode error via tryOnError, which does
                                     // nothing when the stream has already ended.
                                     errorResponse.error?.let {
                                         emitter.tryOnError(
                                             it
                                         )
                                     }
                                 }
                             }catch(ex: Exception){
                                 // Covers failures before the body existed.
                                 Logger.log(
                                     network.TAG + ":encode",
                                     ex,
                                     true
                                 )
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                         // Socket path for SignIn.
                         RequestType.SOCKET -> {
                             var requestBody: String? = null
                             try {
                                 val requestModel = RequestModel(
                                     req.id,
                                     req.version,
                                     req.method,
                                     (req.params as NetworkObject)
                                 )
                                 // Uses the type from SignInRequestTypeToken. The id is not
                                 // regenerated here.
                                 requestBody = network
                                     .core
                                     .json
                                     .adapter<RequestModel<NetworkObject>>(
                                         SignInRequestTypeToken().type
                                     ).toJson(requestModel)
                                 // SignInTimeoutTask fires after 30,000 ms, counted from this
                                 // point rather than from the send.
                                 val tmpTimer = Timer()
                                 tmpTimer.schedule(
                                     SignInTimeoutTask(
                                         req,
                                         tmpTimer,
                                         network,
                                         emitter
                                     ),
                                     1000 * timeOut
                                 )
                                 // The reply on this path goes to SignInResponseHandler with req,
                                 // network and emitter.
                                 val wsRequest = WebSocketRequest(
                                     req.id,
                                     ByteString.of(*requestBody.toByteArray(charset = Charsets.UTF_8)),
                                     false,
                                     tmpTimer,
                                     SignInResponseHandler(
                                         req,
                                         network,
                                         emitter
                                     )
                                 )
                                 // Keyed by req.id before the send attempt.
                                 network.requests.put(
                                     req.id,
                                     wsRequest
                                 )
                                 // Sends only when SYNCED or CONNECTED.
                                 if (ConnectionState.SYNCED == network.currentState || ConnectionState.CONNECTED == network.currentState) {
                                     network.socket.sendRequest(wsRequest.byteString)
                                     wsRequest.sent = true
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                     // Logs only the method, not the body, at debug level.
                                     Logger.log(
                                             network.TAG,
                                         "sendRequest: ${req.method}",
                                         false,
                                             LogType.Debug
                                     )
                                 } else {
                                     // The same entry is put again.
                                     network.requests.put(
                                         req.id,
                                         wsRequest
                                     )
                                 }
                             } catch (ex: Exception) {
                                 // Logs the message or toString(), plus the method.
                                 Logger.log(
                                     network.TAG,
                                     ex.message ?: ex.toString(),
                                     req.method,
                                     true
                                 )
                                 // Fallback with requestEncodeError.
                                 val errorResponse =
                                     ResponseModel(
                                         req.method,
                                         req.id,
                                         req.version,
                                         null,
                                         EndpointError.requestEncodeError
                                     )
                                 errorResponse.result?.let { emitter.onNext(it) ; emitter.onComplete() }
                                 errorResponse.error?.let {
                                     emitter.tryOnError(
                                         it
                                     )
                                 }
                             }
                         }
                     }
            }
        .subscribeOn(
            Schedulers.io()
        )
        .observeOn(
            AndroidSchedulers.mainThread()
        )
    }
}
