/*
 * Receives the HTTP outcome of a transfer request and turns it into one terminal event on the
 * emitter. Transport failures, non-success statuses, a missing body, a null decode and a thrown
 * decode error all produce the request network error, which is logged and passed to tryOnError. A
 * decoded model either pushes its whole result and completes, or forwards its own error.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.transfer.TransferGet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class TransferCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>,
                                private val emitter: ObservableEmitter<Any>): Callback {

    /**
     * Called when the call could not run or complete, such as a lost connection, so no response is
     * available.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG+":onFailure", e, true)
        val response = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
            EndpointError.requestNetworkError)

        response.result?.let { emitter.onNext(it); emitter.onComplete() }
        response.error?.let {
            Logger.log(it)
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept as a string for both logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // For example, a 404 status skips decoding even when the body holds JSON.
        if (!response.isSuccessful || responseBody == null){
            val networkError = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestNetworkError)
            networkError.result?.let { emitter.onNext(it); emitter.onComplete() }
            networkError.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
            return
        }

        try {
            val resType = TransferResponseType().type
            val responseModel =
                controller.core.json.adapter<ResponseModel<TransferGet.Response>>(resType).fromJson(responseBody)

            // A null model goes to the else branch and is reported like a network error.
            if (responseModel != null) {
                responseModel.result?.let { result -> emitter.onNext(result); emitter.onComplete() }
                responseModel.error?.let { err ->
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            } else {
                val decodeError = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
                    EndpointError.requestNetworkError)
                decodeError.result?.let { emitter.onNext(it); emitter.onComplete() }
                decodeError.error?.let { err ->
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            }
        }
        catch (e: Exception){
            // Decoding exceptions are tagged separately in the log but reach the subscriber as the
            // same network error.
            Logger.log(controller.TAG+":decode", e, true)
            val decodeError = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestNetworkError)
            decodeError.result?.let { emitter.onNext(it); emitter.onComplete() }
            decodeError.error?.let { err ->
                Logger.log(err)
                emitter.tryOnError(err)
            }
        }
    }
}
