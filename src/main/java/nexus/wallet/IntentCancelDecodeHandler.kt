/*
 * Decodes a raw response string for an IntentCancel request and ends the Rx emitter with either
 * the decoded result or an error. As a (String?) -> Unit function object, it first builds a
 * fallback ResponseModel that holds only EndpointError.requestDecodeError. It then decodes the
 * string with an adapter from controller.core.json for the IntentCancelDecodeResponseToken type,
 * and passes the model's result and error on to the emitter.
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
import nexus.wallet.methods.intent.IntentCancel

internal class IntentCancelDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<IntentCancel.Response>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Only error is set on this fallback. A null responseData leaves the adapter null and
            // the decoded result null, so the emitter ends with requestDecodeError.
            ResponseModel<IntentCancel.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).let { responseResult ->

                val jsonAdapter: JsonAdapter<Any>? = if (responseData != null) {
                    val type = IntentCancelDecodeResponseToken().getType()
                    controller.core.json.adapter(type)
                } else null

                // The cast checks only the raw ResponseModel class. Any other decoded object
                // throws ClassCastException, and the catch below turns it into the same decode
                // error.
                val result = (jsonAdapter?.fromJson(responseData) as ResponseModel<IntentCancel.Response>?)

                (result ?: responseResult).let { response ->
                    response.result?.let { result ->
                        emitter.onNext(result)
                        emitter.onComplete()
                    }

                    // If a model holds both a result and an error, the emitter has already
                    // completed, so tryOnError delivers nothing and the error is only logged.
                    response.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } catch (e: Exception) {
            // The last argument is false only when the failing request is itself
            // PostEndpointErrors.method.
            Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)

            ResponseModel<IntentCancel.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).let { responseResult ->
                responseResult.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }

                responseResult.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
