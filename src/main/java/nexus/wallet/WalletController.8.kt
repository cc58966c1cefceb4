package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.models.ProfileSourceObject
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

class WalletController : AnyController() {
    /**
     * Each constant carries a numeric code and a Throwable named after the constant.
     */
    enum class WalletControllerError(var code: Int){
        currentAccountNotFound(0),
        profileNotFound(1),
        sourceNotFound(2),
        profileSaveError(3),
        transactionSaveError(4),
        descriptionsNotFound(5),
        profileSourceSaveError(5);
        /**
         * Built once per constant, so every use of a constant shares the same Throwable instance.
         */
        val error = Throwable(name)
    }

    /**
     * Returns at once. The request is built and sent on an IO coroutine, and the outcome comes
     * back through callbacks that receive this controller.
     */
    fun requestUpdateProfile(){
        CoroutineScope(Dispatchers.IO).launch {
            val req = ProfileGet(ProfileGet.Params())
            val network = NCPCore.instance.network
            // Sent over the socket with a 30 second timeout
            val type = NetworkController.RequestType.SOCKET
            val timeOut = 30L
            when (type) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // The HTTP path gives each call a fresh random id, and the response
                        // callback is keyed to that id.
                        req.id = UUID.randomUUID().toString()
                        val request = RequestModel(
                            req.id, req.version,
                            req.method, req.params as NetworkObject)
                        val json = network.core.json.adapter<RequestModel<NetworkObject>>(requestTypeOfUpdateProfile())
                        val content = json.toJson(request)
                        Logger.log(network.TAG, "request: $content", false)
                        val call = network.apiClient.newCall(
                            Request.Builder()
                                .headers(if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                                    network.defaultConfig.getHeaders(false, true)
                                }else {
                                    network.accountConfig.getHeaders(
                                        type == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        network.defaultConfig.apiKey)
                                })
                                .post(RequestBody.create(MediaType.parse("UTF-8"), content))
                                .url(if (type == NetworkController.RequestType.HTTP_DEFAULT)
                                    network.defaultConfig.httpUrl else network.accountConfig.httpUrl)
                                .build())
                        call.enqueue(network.callbackForHttp(req, this@WalletController))
                    }catch (e: Exception){
                        // An encoding failure is not rethrown. It becomes an error response with
                        // requestEncodeError and is logged.
                        Logger.log(network.TAG + ":encode", e, true)
                        val response = ResponseModel<ProfileGet.Response>(req.method, req.id, req.version,
                            error = EndpointError.requestEncodeError)
                        if (response.result != null){
                            NCPCore.instance.database.run(databaseCallback(this@WalletController, response.result!!))
                        }
                        if (response.error != null){
                            Logger.log("requestUpdateProfile", response.error!!)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val request = RequestModel(
                            req.id, req.version,
                            req.method, req.params as NetworkObject
                        )
                        val json = network.core.json.adapter<RequestModel<NetworkObject>>(
                            requestTypeOfUpdateProfileSocket()).toJson(request)
                        // The timeout is armed before the request is registered or sent: 30 s ×
                        // 1000 = 30000 ms. The timer is kept inside the request.
                        val timer = Timer()
                        timer.schedule(
                            network.requestTimeoutTask(req, timer, this@WalletController),
                            timeOut * 1000)
                        // The request starts with sent = false and only becomes true after an
                        // actual socket send.
                        val webSocketRequest = NetworkController
                            .WebSocketRequest(
                                req.id,
                                ByteString.of(*json.toByteArray()),
                                false,
                                timer,
                                network.socketSender(req, this@WalletController))
                        // Registered under req.id before any send is tried, so the entry exists
                        // whether the request goes out now or waits.
                        network.requests[req.id] = webSocketRequest
                        // Only a SYNCED or CONNECTED socket sends right away. In any other state
                        // the request stays queued in requests, still unsent.
                        if (network.currentState != NetworkController.ConnectionState.SYNCED &&
                            network.currentState != NetworkController.ConnectionState.CONNECTED){
                            network.requests[req.id] = webSocketRequest
                        }else{
                            network.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            network.requests[req.id] = webSocketRequest
                            Logger.log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        }
                    } catch (e: Exception) {
                        // Any failure while encoding or sending is logged and turned into a
                        // requestEncodeError response instead of propagating.
                        Logger.log(network.TAG, e.message ?: e.toString(), req.method, true)
                        val response = ResponseModel<ProfileGet.Response>(req.method, req.id, req.version,
                            null, EndpointError.requestEncodeError)
                        if (response.result != null){
                            NCPCore.instance.database.run(databaseCallback(this@WalletController, response.result!!))
                        }
                        if (response.error != null){
                            Logger.log("requestUpdateProfile", response.error!!)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The database read runs on the IO scheduler, and the list is delivered on the Android main
     * thread.
     */
    fun profileGetSources(language: String): Observable<List<ProfileSourceObject>>{
        return Observable.create<List<ProfileSourceObject>> {
            NCPCore.instance.database.run(profileSourcesDbCallback(it, this, language))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun requestProfileGetSources(language: String): Observable<List<ProfileSourceObject>>{
        if (NCPCore.instance.currentAccount == null) {
            // Fails before touching the database when no account is current.
            return Observable.error(Throwable(WalletControllerError.currentAccountNotFound.error))
        }
        return Observable.create<Array<String>> {
                NCPCore.instance.database.run(requestSourcesDbCallback(it))
            }.flatMap {
                // Zipping an empty set of sources would complete without emitting, so an explicit
                // empty list is emitted instead.
                if (it.isEmpty()) {
                    Observable.just(listOf<ProfileSourceObject>())
                } else {
                    // Each lookup that errors falls back to a bare ProfileSourceObject for that
                    // id. One failed source never fails the whole zipped list.
                    Observable.zip(it.map {source->
                        profileGetSource(source).onErrorResumeWith(
                            Observable.just(ProfileSourceObject(source))
                        )}, zipSources())
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Looks up a single source by id on IO and emits the result on the main thread.
     */
    fun profileGetSource(profileSourceId: String): Observable<ProfileSourceObject>{
        return Observable.create<ProfileSourceObject> {
            core.database.run(profileSourceDbCallback(profileSourceId, it, this))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

}
