/*
 * Decodes a raw SetLocation response string and settles an RxJava emitter with the outcome. A
 * ResponseModel carrying requestDecodeError is built first as the fallback. It is used when
 * responseData is null or the adapter returns null, and an equivalent model is rebuilt when
 * decoding throws. A model's result goes to onNext and then onComplete. Its error is logged and
 * passed to onError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLocation
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetLocationResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SetLocation.Response>,
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            ResponseModel<SetLocation.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).run {
                val responseBody = responseData
                // A null responseData skips decoding, so the fallback's requestDecodeError reaches
                // onError.
                if (responseBody != null) {
                    // falls back to the decode error when nothing could be decoded
                    val decoded = controller.core.json.adapter<ResponseModel<SetLocation.Response>?>(
                        SetLocationResponseType().type
                    ).fromJson(responseBody)
                        ?: this
                    // In this nested run, result and error resolve to the decoded model. The outer
                    // fallback is reached only through the elvis above.
                    decoded.run {
                        result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        error?.let {
                            Logger.log(it)
                            emitter.onError(it)
                        }
                    }
                } else {
                    run {
                        result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        error?.let {
                            Logger.log(it)
                            emitter.onError(it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The exception message, or its toString when the message is null, is logged. The last
            // flag is false only for the PostEndpointErrors method itself.
            Logger.log(
                controller.TAG,
                (e.message ?: e.toString()),
                request.method,
                request.method != PostEndpointErrors.method
            )
            ResponseModel<SetLocation.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).run {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                error?.let {
                    Logger.log(it)
                    emitter.onError(it)
                }
            }
        }
    }
}
