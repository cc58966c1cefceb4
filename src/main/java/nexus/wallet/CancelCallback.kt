/*
 * Serves as the OkHttp callback for a cancel-transfer request and turns the HTTP outcome into
 * signals on an RxJava emitter. A transport failure, a non-successful status, a missing body, a
 * null decode or a decode exception each produce a model carrying requestNetworkError for the
 * request's method, id and version. Only a decoded model reaches the emitter with its own result
 * or error. In every branch a result leads to onNext then onComplete, and an error is logged and
 * passed to tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferCancel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Handles responses from the Wallet Cancel Transaction Request.
 *
 * IMPLEMENTS: Callback
 */
class CancelCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>, private val emitter: ObservableEmitter<IntentTransferCancel.Response>) :
    Callback {

    /**
     * OkHttp calls this when the call could not be executed or was cancelled, so no HTTP response
     * exists to decode.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        var response: ResponseModel<IntentTransferCancel.Response> =
            ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
        // The run blocks only scope the local val names, so the result and error checks can reuse
        // the same identifiers.
        run {
            val result = response.result
            if (result != null) {
                emitter.onNext(result)
                emitter.onComplete()
            }
        }
        // tryOnError is used so that an emitter already completed or disposed does not raise the
        // error again.
        run {
            val error = response.error
            if (error != null) {
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and can be called only once. The value is kept
        // in a local because the decode below needs it again.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // A failing status such as 404 or 500 is treated like a transport failure even when it has
        // a body, and that body is never decoded.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the generic
                // ResponseModel<IntentTransferCancel.Response> signature for the adapter.
                val adapter = controller.core.json
                    .adapter<ResponseModel<IntentTransferCancel.Response>>(CancelCallbackResponseTypeToken().type)
                val result = adapter.fromJson(responseBody)
                // A null decode, for example from a body of the JSON literal null, falls to the
                // else branch below.
                if (result != null) {
                    val responseModel = result
                    run {
                        val result = responseModel.result
                        if (result != null) {
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                    }
                    // The error is checked even after a result was emitted. If the model carries
                    // both, tryOnError finds the stream already terminated.
                    run {
                        val error = responseModel.error
                        if (error != null) {
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
                } else {
                    // A successful status with an undecodable body is reported as
                    // requestNetworkError, not requestDecodeError.
                    var response: ResponseModel<IntentTransferCancel.Response> =
                        ResponseModel(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestNetworkError
                        )
                    run {
                        val result = response.result
                        if (result != null) {
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                    }
                    run {
                        val error = response.error
                        if (error != null) {
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Decode exceptions are logged with their own tag suffix but reach the caller as
                // the same requestNetworkError as the other failures.
                Logger.log("${controller.TAG}:decode", ex, true)
                var response: ResponseModel<IntentTransferCancel.Response> =
                    ResponseModel(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                run {
                    val result = response.result
                    if (result != null) {
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                }
                run {
                    val error = response.error
                    if (error != null) {
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } else {
            // Covers a non-successful status and a missing body alike.
            var response: ResponseModel<IntentTransferCancel.Response> =
                ResponseModel(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
            run {
                val result = response.result
                if (result != null) {
                    emitter.onNext(result)
                    emitter.onComplete()
                }
            }
            run {
                val error = response.error
                if (error != null) {
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
