/*
 * Decodes a raw JSON string for the ValidateTransferAccept endpoint and settles an RxJava emitter
 * with the outcome, acting as a Kotlin function value that is invoked with the response text. A
 * null string or a null decode result falls back to a ResponseModel that holds
 * EndpointError.requestDecodeError. Any exception thrown while decoding is logged and reported
 * with that same error. On every path, the model's result, if present, is emitted and completes
 * the stream, and its error, if present, is logged and passed to tryOnError.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateTransferAccept

class ValidateTransferAcceptDecodeFunction(private val request: EndpointRequestType<*, *>,
                                            private val controller: NetworkController,
                                            private val emitter: ObservableEmitter<ValidateTransferAccept.Response>):
    Function1<String?, Unit> {
    override fun invoke(responseData: String?)
    {
        try
        {
            // The fallback is built before decoding so that the null-input case and the
            // null-decode case share one model.
            val fail = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version,
                error = EndpointError.requestDecodeError)

            val response : ResponseModel<ValidateTransferAccept.Response>? =
                if (responseData != null)
                {
                    val adapter: JsonAdapter<ResponseModel<ValidateTransferAccept.Response>> =
                        controller.core.json.adapter(ValidateTransferAcceptResponseToken().type)

                    adapter.fromJson(responseData) ?: fail
                }
                else
                {
                    fail
                }

            response?.result?.also {
                emitter.onNext(it)
                emitter.onComplete()
            }

            response?.error?.also {

                Logger.log(it)
                emitter.tryOnError(it)

            }

        }
        catch (exception: Exception)
        {
            // The final argument is false only when the request's method equals
            // PostEndpointErrors.method, and true for every other method.
            Logger.log(controller.tag, exception.message ?: exception.toString(),
                request.method,request.method != PostEndpointErrors.method)

            val fail = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version,
                error = EndpointError.requestDecodeError)

            val response = fail

            response.result?.also {
                emitter.onNext(it)
                emitter.onComplete()
            }

            response.error?.also {

                Logger.log(it)
                emitter.tryOnError(it)

            }

        }
    }

}
