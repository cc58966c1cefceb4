package nexus.wallet

import com.fasterxml.jackson.core.type.TypeReference
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.NetworkController.RequestType.HTTP
import nexus.core.controllers.NetworkController.RequestType.HTTP_AUTH
import nexus.core.controllers.NetworkController.RequestType.HTTP_DEFAULT
import nexus.core.controllers.NetworkController.RequestType.SOCKET
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.wallet.common.Amount
import nexus.wallet.common.Intent
import nexus.wallet.common.SelectedSource
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup
import nexus.wallet.methods.intent.transfer.IntentTransferSend
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

class WalletController: AnyController() {

    /**
     * Requests a profile-source top-up from origin to destination and emits the resulting Intent.
     * The request is built on an io thread, and the result, or the error, is delivered on the
     * Android main thread.
     */
    fun requestIntentProfileSourceTopup(   origin : SelectedSource,  destination : SelectedSource,  amount : Amount): Observable<Intent> {

        // Observable.create is deferred, so each subscription builds and sends its own request.
        val rxObj = Observable.create<Intent>{ emitter ->
            val req = IntentProfileSourceTopup(
                    IntentProfileSourceTopup.Params(
                            origin = origin,
                            destination = destination,
                            amount = amount,
                    ),
            )

            val network = NCPCore.getInstance().network

            val intType = NetworkController.RequestType.SOCKET

            val timeOut = 30.toLong()

            when(intType){
                HTTP, HTTP_AUTH, HTTP_DEFAULT -> {
                    try {
                        // Each HTTP call gets a fresh random id.
                        req.id = UUID.randomUUID().toString()
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        val adp = network.core.json.adapter<RequestModel<IntentProfileSourceTopup.Params>>(
                                object : TypeReference<RequestModel<IntentProfileSourceTopup.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)
                        Logger.log(network.TAG,"request: $request", false)

                        val call = network.run {
                            val headers: Headers

                            // HTTP_DEFAULT uses defaultConfig without a token. The other HTTP
                            // types use accountConfig, and only HTTP_AUTH adds the token.
                            val url = if(NetworkController.RequestType.HTTP_DEFAULT == intType){
                                headers = defaultConfig.getHeaders(applyToken = false, applyAccountHeaders = true)
                                defaultConfig.httpUrl
                            }else{
                                headers = accountConfig.getHeaders(applyToken = NetworkController.RequestType.HTTP_AUTH == intType, applyAccountHeaders = true,defaultConfig.apiKey)
                                accountConfig.httpUrl
                            }
                            val call = apiClient.newCall(
                                    Request.Builder()
                                            .headers(headers)
                                            .post(
                                                    RequestBody.create(
                                                            MediaType.parse("UTF-8"),
                                                            request
                                                    )
                                            )
                                            .url(url)
                                            ?.build()
                            )
                            call
                        }


                        call.enqueue(object :Callback{
                            override fun onFailure(call: Call, e: IOException) {
                                // Network failures reach subscribers as the raw IOException.
                                emitter.tryOnError(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                // A response without a body emits nothing. b.string() reads the
                                // whole body and closes it, so it is read only once and the text
                                // is reused for logging and parsing.
                                response.body()?.let{ b->
                                    val bodyStr = b.string()
                                    Logger.log(network.TAG,"response: $bodyStr", false)

                                    try{
                                        val adp = network.core.json.adapter<ResponseModel<IntentProfileSourceTopup.Response>>(
                                                object : TypeReference<ResponseModel<IntentProfileSourceTopup.Response>>() {}.type
                                        )
                                        val resp = adp?.fromJson(bodyStr)
                                        resp?.result?.let { result ->
                                            emitter.onNext(result)
                                            emitter.onComplete()
                                        }
                                        resp?.error?.let { err ->
                                            Logger.log(err)
                                            emitter.tryOnError(err)
                                        }
                                    }catch (ex : Exception){
                                        Logger.log(network.TAG+":response", ex, true)
                                        emitter.tryOnError(ex)
                                    }
                                }
                            }
                        })
                    }catch (ex : Exception){
                        Logger.log(network.TAG+":encode", ex, true)
                        // Encoding failures are reported through tryOnError as requestEncodeError.
                        val response = ResponseModel<IntentProfileSourceTopup.Response>(
                                method=req.method,
                                id= req.id,
                                version = req.version,
                                error = EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }
                }

                SOCKET -> {
                    try {
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        // The anonymous TypeReference subclass keeps the full generic type
                        // RequestModel<Params>, which type erasure would otherwise lose, so the
                        // params are serialized with their real type.
                        val adp = network.core.json.adapter<RequestModel<IntentProfileSourceTopup.Params>>(
                                object : TypeReference<RequestModel<IntentProfileSourceTopup.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)

                        val aTimer = Timer()
                        // The timer is the only deadline on a socket request: if no reply has
                        // ended the stream within 30 seconds, the entry is dropped from
                        // network.requests and subscribers get requestTimeOut. tryOnError is a
                        // no-op once the emitter has already terminated, so a late timeout after a
                        // reply does not reach the subscriber.
                        val aTask = object : TimerTask() {
                            override fun run() {
                                //signals a timeOut on the original request
                                aTimer.cancel()
                                network.requests.remove(req.id)
                                val timeOut = ResponseModel<IntentProfileSourceTopup.Response>(
                                        method=req.method,
                                        id= req.id,
                                        error = EndpointError.requestTimeOut
                                )
                                timeOut.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            }
                        }

                        // 1000 * 30 = 30000 ms, because Timer.schedule takes milliseconds while
                        // timeOut is in seconds.
                        aTimer.schedule(aTask, (1000 * timeOut))

                        // A reply with a result emits it once and completes. A reply with an error
                        // fails the stream. If both are present, completion comes first and the
                        // later tryOnError does nothing. If neither is present, nothing is emitted
                        // here.
                        val processResponse : (String) -> Unit = { texted ->
                            try {

                                val adp = network.core.json.adapter<ResponseModel<IntentProfileSourceTopup.Response>>(
                                        object : TypeReference<ResponseModel<IntentProfileSourceTopup.Response>>() {}.type
                                )
                                val resp = adp?.fromJson(texted)
                                resp?.result?.let { result ->
                                    emitter.onNext(result)
                                    emitter.onComplete()
                                }
                                resp?.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            } catch (ex: Exception) {
                                Logger.log(network.TAG + ":response", ex, true)
                                emitter.tryOnError(ex)
                            }
                        }

                        // The timer is kept with the request record, and processResponse is the
                        // callback stored for the reply to this id.
                        val wsReq = NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*request.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timer = aTimer,
                                onComplete = processResponse
                        )

                        // The request is put in network.requests before the connection state is
                        // checked, so it is kept as pending whether it is sent now or not. Because
                        // the map is keyed by req.id, a second pending request with the same id
                        // replaces this entry.
                        network.requests[req.id] = wsReq

                        // Sent at once only when the connection is SYNCED or CONNECTED. In any
                        // other state the entry stays in network.requests with sent = false, and
                        // the 30-second timer is already running.
                        if(network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED){
                            network.requests[req.id] = wsReq
                        }else{
                            // sent is set to true only after sendRequest returns, so an exception
                            // from sendRequest leaves the entry marked as unsent and goes to the
                            // catch below.
                            network.socket.sendRequest(wsReq.byteString)
                            wsReq.sent = true
                            network.requests[req.id] = wsReq
                            Logger.log(network.TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                        }
                    }catch (ex : Exception){
                        // Encoding or send failures are reported to subscribers as
                        // requestEncodeError rather than as the raw exception.
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        val response = ResponseModel<IntentProfileSourceTopup.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }

                }
                else -> {}
            }

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        return rxObj

    }

    /**
     * Sends a transfer for accountID and emits the resulting Intent. transferID may be null.
     * Threading, timeout and error handling are the same as in requestIntentProfileSourceTopup.
     */
    fun requestIntentTransferSend(   transferID : String? = null,  accountID : String,  amount : Int,  currency : Currency,  selected : SelectedSource?): Observable<Intent> {

        val rxObj = Observable.create<Intent>{ emitter ->
            val req = IntentTransferSend(
                    IntentTransferSend.Params(
                            transferID = transferID,
                            accountID = accountID,
                            amount = amount,
                            currency = currency,
                            selected = selected,
                    ),
            )

            val network = NCPCore.getInstance().network

            val intType = NetworkController.RequestType.SOCKET

            val timeOut = 30.toLong()

            when(intType){
                HTTP, HTTP_AUTH, HTTP_DEFAULT -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        val adp = network.core.json.adapter<RequestModel<IntentTransferSend.Params>>(
                                object : TypeReference<RequestModel<IntentTransferSend.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)
                        Logger.log(network.TAG,"request: $request", false)

                        val call = network.run {
                            val headers: Headers

                            val url = if(NetworkController.RequestType.HTTP_DEFAULT == intType){
                                headers = defaultConfig.getHeaders(applyToken = false, applyAccountHeaders = true)
                                defaultConfig.httpUrl
                            }else{
                                headers = accountConfig.getHeaders(applyToken = NetworkController.RequestType.HTTP_AUTH == intType, applyAccountHeaders = true,defaultConfig.apiKey)
                                accountConfig.httpUrl
                            }
                            val call = apiClient.newCall(
                                    Request.Builder()
                                            .headers(headers)
                                            .post(
                                                    RequestBody.create(
                                                            MediaType.parse("UTF-8"),
                                                            request
                                                    )
                                            )
                                            .url(url)
                                            ?.build()
                            )
                            call
                        }


                        call.enqueue(object :Callback{
                            override fun onFailure(call: Call, e: IOException) {
                                emitter.tryOnError(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                response.body()?.let{ b->
                                    val bodyStr = b.string()
                                    Logger.log(network.TAG,"response: $bodyStr", false)

                                    try{
                                        val adp = network.core.json.adapter<ResponseModel<IntentTransferSend.Response>>(
                                                object : TypeReference<ResponseModel<IntentTransferSend.Response>>() {}.type
                                        )
                                        val resp = adp?.fromJson(bodyStr)
                                        resp?.result?.let { result ->
                                            emitter.onNext(result)
                                            emitter.onComplete()
                                        }
                                        resp?.error?.let { err ->
                                            Logger.log(err)
                                            emitter.tryOnError(err)
                                        }
                                    }catch (ex : Exception){
                                        Logger.log(network.TAG+":response", ex, true)
                                        emitter.tryOnError(ex)
                                    }
                                }
                            }
                        })
                    }catch (ex : Exception){
                        Logger.log(network.TAG+":encode", ex, true)
                        val response = ResponseModel<IntentTransferSend.Response>(
                                method=req.method,
                                id= req.id,
                                version = req.version,
                                error = EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }
                }

                SOCKET -> {
                    try {
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        val adp = network.core.json.adapter<RequestModel<IntentTransferSend.Params>>(
                                object : TypeReference<RequestModel<IntentTransferSend.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)

                        val aTimer = Timer()
                        // Same 30-second deadline as the top-up request. If it fires, the pending
                        // entry is removed and subscribers get requestTimeOut, unless the stream
                        // has already ended.
                        val aTask = object : TimerTask() {
                            override fun run() {
                                //signals a timeOut on the original request
                                aTimer.cancel()
                                network.requests.remove(req.id)
                                val timeOut = ResponseModel<IntentTransferSend.Response>(
                                        method=req.method,
                                        id= req.id,
                                        error = EndpointError.requestTimeOut
                                )
                                timeOut.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            }
                        }

                        // 1000 * 30 = 30000 ms.
                        aTimer.schedule(aTask, (1000 * timeOut))

                        // A result completes the stream, and an error fails it. If the reply has
                        // neither, nothing is emitted here.
                        val processResponse : (String) -> Unit = { texted ->
                            try {

                                val adp = network.core.json.adapter<ResponseModel<IntentTransferSend.Response>>(
                                        object : TypeReference<ResponseModel<IntentTransferSend.Response>>() {}.type
                                )
                                val resp = adp?.fromJson(texted)
                                resp?.result?.let { result ->
                                    emitter.onNext(result)
                                    emitter.onComplete()
                                }
                                resp?.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            } catch (ex: Exception) {
                                Logger.log(network.TAG + ":response", ex, true)
                                emitter.tryOnError(ex)
                            }
                        }

                        val wsReq = NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*request.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timer = aTimer,
                                onComplete = processResponse
                        )

                        // The request is registered under req.id before the state check, so an
                        // unsent request stays pending until the connection is ready or the timer
                        // fires.
                        network.requests[req.id] = wsReq

                        // Sent at once only in the SYNCED or CONNECTED state. Otherwise the
                        // request stays queued with sent = false.
                        if(network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED){
                            network.requests[req.id] = wsReq
                        }else{
                            network.socket.sendRequest(wsReq.byteString)
                            wsReq.sent = true
                            network.requests[req.id] = wsReq
                            Logger.log(network.TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                        }
                    }catch (ex : Exception){
                        // Encoding or send failures reach subscribers as requestEncodeError.
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        val response = ResponseModel<IntentTransferSend.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }

                }
                else -> {}
            }

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        return rxObj

    }

}
