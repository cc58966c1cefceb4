package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Profile
import nexus.wallet.common.Source
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Issues wallet requests through the shared network controller and exposes each reply as an RxJava
 * Observable.
 */
class WalletController : AnyController()
{
    ///// Public Methods
    fun requestProfileSourceGet(
            profileSourceId: String): Observable<Profile.ProfileSource>
    {
        // Nothing is sent until subscription, and every subscribe builds and sends a new
        // ProfileSourceGet request for profileSourceId. The block runs on an io thread, and
        // emissions arrive on the Android main thread.
        return Observable.create(
                ObservableOnSubscribe<Profile.ProfileSource> {

            val req = ProfileSourceGet(
                    ProfileSourceGet.Params(profileSourceId))

            // Inside this block, requests, currentState, socket, core and the configs resolve on
            // the network controller. this@with hands that same controller to the callback, timer
            // task and response handler.
            with(NCPCore.instance.network) {
                // Fixed to SOCKET, so the when below takes the socket branch.
                val requestType = NetworkController.RequestType.SOCKET
                // In seconds; it is multiplied by 1000 when the timer is scheduled.
                val timeOut = 30L

                when (requestType) {

                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {
                            // A fresh random id for each HTTP call, so repeated subscriptions
                            // never share an id.
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)

                            val json = core.json.adapter<Any>(
                                    req.profileSourceGetType).toJson(requestModel)

                            Logger.log(TAG, "request: $json", false)

                            val client = apiClient
                            var headers: Headers? = null
                            var url: String? = null

                            // HTTP_DEFAULT uses the default config and no account. The other HTTP
                            // types use the account config, ask for auth headers only for
                            // HTTP_AUTH, and pass the default API key.
                            when (requestType) {
                                NetworkController.RequestType.HTTP_DEFAULT -> {
                                    headers = defaultConfig.getHeaders(
                                            false,
                                            true)
                                    url = defaultConfig.httpUrl
                                }
                                else -> {
                                    headers = accountConfig.getHeaders(
                                            requestType == NetworkController.RequestType.HTTP_AUTH,
                                            true,
                                            defaultConfig.apiKey)
                                    url = accountConfig.httpUrl
                                }
                            }

                            val callback = profileSourceGetHttpCallback(
                                    this@with,
                                    req,
                                    it)

                            client.newCall(Request.Builder().apply {
                                headers(headers)
                                post(RequestBody.create(
                                        MediaType.parse("UTF-8"),
                                        json))
                                url(url)
                            }.build()).enqueue(callback)
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    "$TAG:encode",
                                    ex,
                                    true)

                            // Any exception while building or enqueueing the call is reported as
                            // requestEncodeError.
                            val response = ResponseModel<ProfileSourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                // tryOnError drops the error if the subscriber has already
                                // disposed, instead of routing it to the global RxJava error
                                // handler.
                                it.tryOnError(err)
                            }
                        }
                    }

                    NetworkController.RequestType.SOCKET -> {
                        try {
                            // The id is not regenerated here. The id the request already carries
                            // is used both inside the JSON and as its key in requests.
                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)
                            val json = core.json.adapter<Any>(
                                    req.profileSourceGetType).toJson(
                                    requestModel)
                            // One Timer per request, handed to both the timeout task and the
                            // pending entry.
                            val timeOutTimer = Timer()

                            // Armed before the request is registered or sent, so a request queued
                            // while disconnected still gets a deadline of 1000 * 30 = 30 000 ms.
                            timeOutTimer.schedule(
                                    profileSourceGetTimerTask(
                                            req,
                                            timeOutTimer,
                                            this@with,
                                            it),
                                    1000 * timeOut)

                            // toByteArray encodes the JSON as UTF-8. sent starts false and becomes
                            // true only after the bytes go out on the socket.
                            val wsRequest = NetworkController.WebSocketRequest(
                                    id = req.id,
                                    byteString = ByteString
                                            .of(*json.toByteArray()),
                                    sent = false,
                                    timeOutTimer = timeOutTimer,
                                    response = profileSourceGetResponseHandler(
                                            req,
                                            this@with,
                                            it))

                            // Registered by id before any send attempt; writing the same id again
                            // replaces the entry.
                            requests[req.id] = wsRequest

                            // Not connected yet: the request stays queued until the socket is ready
                            if (currentState != NetworkController.ConnectionState.SYNCED
                                    && currentState != NetworkController.ConnectionState.CONNECTED) {
                                requests[req.id] = wsRequest
                            }
                            else {
                                // Reached only in the CONNECTED or SYNCED state.
                                socket.sendRequest(wsRequest.byteString)
                                wsRequest.sent = true
                                requests[req.id] = wsRequest
                                Logger.log(
                                        TAG,
                                        "sendRequest: $json",
                                        false,
                                        type = Logger.LogType.Debug)
                            }
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    TAG,
                                    ex.message ?: ex.toString(),
                                    req.method,
                                    true)

                            // result is null, so the result block below never runs and the
                            // subscriber always receives requestEncodeError.
                            val response = ResponseModel<ProfileSourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    result = null,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                // tryOnError ignores the error if the subscriber has already
                                // disposed.
                                it.tryOnError(err)
                            }
                        }
                    }

                    else -> {}
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun requestSourceGet(sourceId: String): Observable<Source>
    {
        // Same flow as requestProfileSourceGet, for a SourceGet request by sourceId, emitting a
        // Source. It runs on an io thread and delivers on the Android main thread.
        return Observable.create(
                ObservableOnSubscribe<Source> {

            val req = SourceGet(
                    SourceGet.Params(sourceId))

            with(NCPCore.instance.network) {
                // Fixed to SOCKET, so the socket branch runs.
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L

                when (requestType) {

                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {
                            // A fresh random id for each HTTP call.
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)

                            val json = core.json.adapter<Any>(
                                    req.sourceGetType).toJson(requestModel)

                            Logger.log(TAG, "request: $json", false)

                            val client = apiClient
                            var headers: Headers? = null
                            var url: String? = null

                            when (requestType) {
                                NetworkController.RequestType.HTTP_DEFAULT -> {
                                    headers = defaultConfig.getHeaders(
                                            false,
                                            true)
                                    url = defaultConfig.httpUrl
                                }
                                else -> {
                                    // Auth headers are requested only for HTTP_AUTH; the default
                                    // API key is always passed.
                                    headers = accountConfig.getHeaders(
                                            requestType == NetworkController.RequestType.HTTP_AUTH,
                                            true,
                                            defaultConfig.apiKey)
                                    url = accountConfig.httpUrl
                                }
                            }

                            val callback = sourceGetHttpCallback(
                                    this@with,
                                    req,
                                    it)

                            client.newCall(Request.Builder().apply {
                                headers(headers)
                                post(RequestBody.create(
                                        MediaType.parse("UTF-8"),
                                        json))
                                url(url)
                            }.build()).enqueue(callback)
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    "$TAG:encode",
                                    ex,
                                    true)

                            val response = ResponseModel<SourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                it.tryOnError(err)
                            }
                        }
                    }

                    NetworkController.RequestType.SOCKET -> {
                        try {
                            // The id SourceGet already carries is reused for the JSON body and as
                            // the requests key.
                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)
                            val json = core.json.adapter<Any>(
                                    req.sourceGetType).toJson(
                                    requestModel)
                            val timeOutTimer = Timer()

                            // A timeout of 1000 * 30 = 30 000 ms, armed before the request is
                            // registered so that queued requests are covered too.
                            timeOutTimer.schedule(
                                    sourceGetTimerTask(
                                            req,
                                            timeOutTimer,
                                            this@with,
                                            it),
                                    1000 * timeOut)

                            // sent stays false until the socket send below completes without
                            // throwing.
                            val wsRequest = NetworkController.WebSocketRequest(
                                    id = req.id,
                                    byteString = ByteString
                                            .of(*json.toByteArray()),
                                    sent = false,
                                    timeOutTimer = timeOutTimer,
                                    response = sourceGetResponseHandler(
                                            req,
                                            this@with,
                                            it))

                            // Keyed by req.id, the same id that goes out in the JSON.
                            requests[req.id] = wsRequest

                            // Not connected yet: the request stays queued until the socket is ready
                            if (currentState != NetworkController.ConnectionState.SYNCED
                                    && currentState != NetworkController.ConnectionState.CONNECTED) {
                                requests[req.id] = wsRequest
                            }
                            else {
                                // Only in the CONNECTED or SYNCED state.
                                socket.sendRequest(wsRequest.byteString)
                                wsRequest.sent = true
                                requests[req.id] = wsRequest
                                Logger.log(
                                        TAG,
                                        "sendRequest: $json",
                                        false,
                                        type = Logger.LogType.Debug)
                            }
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    TAG,
                                    ex.message ?: ex.toString(),
                                    req.method,
                                    true)

                            // result is null, so subscribers always see requestEncodeError here.
                            val response = ResponseModel<SourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    result = null,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                // tryOnError ignores the error if the subscriber has already
                                // disposed.
                                it.tryOnError(err)
                            }
                        }
                    }

                    else -> {}
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
