/*
 * Settles a ValidCode.Response emitter from a response handed over as a nullable String. The
 * string is decoded into a ResponseModel; its result is emitted as onNext then onComplete, and its
 * error is offered through tryOnError. A null string, a null decode result or any exception
 * becomes a model with a null result and EndpointError.requestDecodeError. The handler is a
 * function value, so its caller supplies text that has already been read.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ValidCode
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class ValidCodeResponseHandler(
    private val request:EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<ValidCode.Response>
):
    (String?) -> Unit {


    override fun invoke(responseData: String?) {
        try {
            val default = ResponseModel<ValidCode.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            // A null responseData skips the adapter. An adapter that returns null also falls
            // through the elvis operator, so both cases emit requestDecodeError from the default.
            val response = responseData?.let {
                val type = ValidCodeLambdaResponseType().type
                val jsonAdapter =
                    controller.core.json.adapter<ResponseModel<ValidCode.Response>>(type)
                jsonAdapter.fromJson(it)
            } ?: default
            response.result?.let{
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        } catch (ex: Exception) {
            // The last argument is true for every method except PostEndpointErrors, for which it
            // is false.
            Logger.log(
                controller.TAG,
                ex.message?:ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val response = ResponseModel<ValidCode.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            response.result?.let{
                emitter.onNext(it)
                emitter.onComplete()
            }
            // If the emitter has already terminated, tryOnError drops the error rather than
            // sending it to the global RxJava handler.
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
