/*
 * Decodes a raw SetPassword response string into a ResponseModel and sends it to an RxJava
 * emitter. It is a function object that callers invoke with the response text or with null. A null
 * string, or JSON that decodes to null, is replaced by a model carrying
 * EndpointError.requestDecodeError. That model is built first so both cases can share it. Any
 * exception thrown while decoding or emitting is logged and also reported as requestDecodeError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPassword
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetPasswordResponseHandler(

    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<SetPassword.Response>

) : (String?) -> Unit {

    override fun invoke(response: String?) {

        try {

            // decodeError is the fallback model. It becomes the emitted value only when response
            // is null or when fromJson yields null, as it does for the text "null".
            ResponseModel<SetPassword.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestDecodeError
            ).let { decodeError ->

                response?.let { responseData ->
                    val resType = SetPasswordResponseType().type
                    val jsonAdapter: JsonAdapter<ResponseModel<SetPassword.Response>> =
                        networkController.core.json.adapter(resType)

                    jsonAdapter.fromJson(responseData).let {
                        // return@let leaves only this innermost let, so the chosen model becomes
                        // that lambda's value; it does not return from invoke.
                        return@let if (it == null) {
                            decodeError
                        } else {
                            it
                        }
                    }

                } ?: decodeError
            }.let {
                // A result is emitted and the stream is completed. An error goes through
                // tryOnError, which does nothing once the emitter is disposed.
                it.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }


        } catch (ex: Exception) {

            // Exceptions from the adapter lookup or from fromJson end up here. The last flag is
            // false only when the failing request is itself PostEndpointErrors.
            Logger.log(
                networkController.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            ResponseModel<SetPassword.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestDecodeError
            ).let {
                it.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }


        }


    }

}
