/*
 * OkHttp callback for a ValidateTransferSend call that turns each outcome into an emission on an
 * Rx emitter. Transport failures, non-2xx statuses, missing bodies, null decodes and decode
 * exceptions all become a ResponseModel carrying the request network error, which echoes the
 * request's method, id and version. A decoded result is emitted and completes the stream. A
 * decoded error is logged and sent through tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateTransferSend

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ValidateTransferSendCallback(
        private val controller: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<ValidateTransferSend.Response>

) : Callback {

    /**
     * OkHttp calls this when the request produced no response, for example after cancellation, a
     * connectivity problem or a timeout.
     */
    override fun onFailure(call: Call, e: java.io.IOException) {

        Logger.log("${controller.TAG}:onFailure", e, true)

        ResponseModel<ValidateTransferSend.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
                
        ).apply {

            result?.let {

                emitter.onNext(it)
                emitter.onComplete()
            }

            error?.let {

                Logger.log(it)

                emitter.tryOnError(it)
            }
        }

    }


    override fun onResponse(call: Call, response: Response) {

        // A response body can be read only once, so it is read into a string here and reused for
        // both logging and decoding.
        val responseBody = response.body?.string()

        Logger.log(controller.TAG, "responseBody: ${responseBody}")

        // Both a 2xx status and a body are required; a 500 with a JSON error body, for example,
        // still takes the generic network error branch below.
        if (response.isSuccessful && responseBody != null) {

            try {

                // Fallback used when decoding yields null rather than throwing.
                val decodeError = ResponseModel<ValidateTransferSend.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError

                )

                val resType = ValidateTransferSendCallbackResponseType().type

                controller.core.json.adapter<ResponseModel<ValidateTransferSend.Response>>(resType).fromJson(responseBody).let {

                    (it ?: decodeError).apply {

                        result?.let { response ->

                            emitter.onNext(response)
                            emitter.onComplete()
                        }

                        error?.let {

                            Logger.log(it)

                            emitter.tryOnError(it)
                        }
                    }
                }

            } catch (ex: Exception) {

                // Malformed JSON lands here and is reported with the same network error code as a
                // transport failure.
                Logger.log("${controller.TAG}:decode", ex, true)
                
                ResponseModel<ValidateTransferSend.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError

                ).apply {

                    result?.let {

                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    error?.let {

                        Logger.log(it)

                        emitter.tryOnError(it)
                    }
                }

            }

        } else {

            // Reached for non-success statuses or a missing body.
            ResponseModel<ValidateTransferSend.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError

            ).apply {

                result?.let {

                    emitter.onNext(it)
                    emitter.onComplete()
                }

                error?.let {

                    Logger.log(it)

                    emitter.tryOnError(it)
                }
            }
        }
    }
}
