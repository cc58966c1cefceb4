/*
 * Decodes a raw response string for a send-code request and delivers it to an RxJava emitter,
 * acting as a function from a nullable String. A null input, or a decode that yields null, becomes
 * a model with EndpointError.requestDecodeError. A decoded result is sent with onNext and
 * onComplete, and a decoded error with tryOnError. An exception from decoding or emitting is
 * logged and reported as requestDecodeError too.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthSendCode
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SendCodeResponseHandler constructor(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<AuthSendCode.Response>
) : (String?) -> Unit {
    override operator fun invoke(responseData: String?) {
        try {
            val defaultModel =
                ResponseModel<AuthSendCode.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            // Both a null responseData and a null fromJson result, as for a JSON null body, fall
            // through the elvis to defaultModel.
            val response = responseData?.let {
                // SendCodeResponseType captures the same ResponseModel<AuthSendCode.Response> type
                // that the callback gets from SendCodeCallbackResponseType.
                val type = SendCodeResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<AuthSendCode.Response>> =
                    controller.core.json.adapter(type)
                jsonAdapter.fromJson(it)
            } ?: defaultModel
            response.result?.let { r ->
                emitter.onNext(r)
                emitter.onComplete()
            }
            response.error?.let { error ->
                emitter.tryOnError(error)
            }
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is PostEndpointErrors.method
            // itself.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val response =
                ResponseModel<AuthSendCode.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            response.result?.let { r ->
                emitter.onNext(r)
                emitter.onComplete()
            }
            response.error?.let { error ->
                emitter.tryOnError(error)
            }
        }
    }
}
