/*
 * Decodes a raw password-login response string and settles the emitter with the outcome, as a
 * plain function object invoked with the response text or null. A null input, a null decode, or
 * any exception while decoding or emitting all end in a model carrying
 * EndpointError.requestDecodeError with the request's method, id and version. A decoded model's
 * result is emitted with onNext then onComplete, and its error goes through tryOnError. Unlike the
 * OkHttp callbacks, every failure here is reported as a decode error rather than a network error.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthPasswordLogin
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class AuthPasswordDecodeLambda(private val request: EndpointRequestType<*, *>,
                               private val controller: NetworkController,
                               private val emitter: ObservableEmitter<AuthPasswordLogin.Response>): (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val responseError = ResponseModel<AuthPasswordLogin.Response>(
                method = request.method,
                id = request.id,
                error = EndpointError.requestDecodeError,
                version = request.version
            )

            // With null input the let block is skipped and responseRes stays null, so the prebuilt
            // requestDecodeError model is used instead.
            val responseRes: ResponseModel<AuthPasswordLogin.Response>? = responseData?.let {
                val type = AuthPasswordDecodeResponseTypeToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<AuthPasswordLogin.Response>> = controller.core.json.adapter(type)
                jsonAdapter.fromJson(it)
            }

            val response = responseRes ?: responseError

            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            response.error?.let {
                emitter.tryOnError(it)
            }
        }
        catch (ex: Exception) {
            // The last argument is false only when this request's method equals
            // PostEndpointErrors.method.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, !(request.method == PostEndpointErrors.method))

            val responseNotOk = ResponseModel<AuthPasswordLogin.Response>(
                method = request.method,
                id = request.id,
                error = EndpointError.requestDecodeError,
                version = request.version
            )

            responseNotOk.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            responseNotOk.error?.let {
                emitter.tryOnError(it)
            }
        }
    }

}
