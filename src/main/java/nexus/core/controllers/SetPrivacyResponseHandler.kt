/*
 * Decodes a raw SetPrivacy response string and finishes an Rx emitter with its result or its
 * error. invoke starts from a model preset with requestDecodeError and replaces it with the parsed
 * ResponseModel when data is present. It then emits the result with onNext and onComplete before
 * it raises any error. An exception during decoding is logged under the controller tag and
 * answered with a fresh decode-error model.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPrivacy
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

@Suppress("NAME_SHADOWING")
internal class SetPrivacyResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SetPrivacy.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            var response = ResponseModel<SetPrivacy.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            if (responseData != null) {
                // The TypeToken subclass keeps the generic argument, so the adapter decodes
                // SetPrivacy.Response inside ResponseModel instead of a raw type.
                val type = SetPrivacyResponseTypeToken().type
                // If the parser returns null, for example for the JSON literal null, the preset
                // decode-error model is kept.
                response = controller.core.json
                    .adapter<ResponseModel<SetPrivacy.Response>>(type)
                    .fromJson(responseData) ?: response

                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                response.error?.let {
                    // tryOnError does nothing when the emitter is already completed or disposed,
                    // so a model carrying both result and error only completes.
                    emitter.tryOnError(it)
                }
            } else {
                // With no data the preset model is used unchanged, so the subscriber receives
                // requestDecodeError.
                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                response.error?.let {
                    emitter.tryOnError(it)
                }
            }
        } catch (ex: Exception) {
            // The last flag is false only when the failing request is PostEndpointErrors itself.
            Logger.log(
                controller.tag,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            var response = ResponseModel<SetPrivacy.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            response.error?.let {
                emitter.tryOnError(it)
            }

            Unit
        }
    }
}
