/*
 * Decodes a response that arrives as a String and settles a SignIn.Response emitter from it. A
 * decoded result is emitted as onNext then onComplete, and a decoded error goes through
 * tryOnError. A null string, a null decode result or any thrown exception becomes a ResponseModel
 * with a null result and requestDecodeError. The handler is a plain function value, so its caller
 * passes in text that has already been read.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SignIn
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class SignInResponseHandler(
    private val request:EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SignIn.Response>
):
    (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val default = ResponseModel<SignIn.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            // A null responseData skips decoding. An adapter result of null also falls through the
            // elvis operator to the prebuilt default, so both cases report requestDecodeError.
            val response = responseData?.let {
                val type = SignInLambdaResponseType().type
                val jsonAdapter =
                    controller.core.json.adapter<ResponseModel<SignIn.Response>>(type)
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
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself, and true for every other method.
            Logger.log(
                controller.TAG,
                ex.message?:ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val response = ResponseModel<SignIn.Response>(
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
            // tryOnError does nothing harmful on an emitter that has already terminated, so a late
            // error after a timeout or an earlier completion is dropped.
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
