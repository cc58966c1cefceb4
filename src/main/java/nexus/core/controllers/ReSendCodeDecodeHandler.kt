/*
 * Decodes a raw response string for a ReSendCode request and reports it on an RxJava emitter,
 * either as a result followed by completion or as an error. It is called as a plain function that
 * takes the string. Unlike the HTTP callback, it reports a missing string, a null decode and any
 * thrown exception as EndpointError.requestDecodeError. Each path ends in the same emit step.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ReSendCode
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ReSendCodeDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<ReSendCode.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This model is built before the null check so it serves two cases: a null input, and
            // a JSON literal null, for which fromJson returns null.
            val defaultResponse = ResponseModel<ReSendCode.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            if (responseData == null) {
                defaultResponse.also {
                    it.result?.let { result ->
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                }
                return
            }
            val type = ReSendCodeDecodeTypeToken().type
            val jsonAdapter: JsonAdapter<Any> = networkController.core.json.adapter(type)
            val response = (jsonAdapter.fromJson(responseData) as ResponseModel<ReSendCode.Response>?) ?: defaultResponse
            response.also {
                it.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }
        } catch (ex: Exception) {
            // The fourth argument is false only when the failing request is PostEndpointErrors'
            // own method. Any parse or cast failure ends here as requestDecodeError.
            Logger.log(networkController.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            ResponseModel<ReSendCode.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).also { response ->
                response.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                response.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
