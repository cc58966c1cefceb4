/*
 * Decodes a raw response string for an update-participant-permissions request and turns it into
 * one terminal event on the emitter. It starts from a ResponseModel carrying requestDecodeError
 * and replaces it with the decoded model when parsing yields one. As a result, a null string, a
 * JSON null or a model with neither result nor error all end in requestDecodeError. Every failure
 * here is reported as a decode error, and tryOnError leaves an already terminated or disposed
 * emitter untouched.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class UpdatePermissionsDecodeLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<Any>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            var errorResponse =
                ResponseModel<UpdateParticipantPermissions.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
                )
            responseData?.let {
                val type = UpdatePermissionsResponseTypeToken().type
                val json = controller.core.json
                val typeAdapter: JsonAdapter<ResponseModel<UpdateParticipantPermissions.Response>?> =
                    json.adapter(type)
                val jsonResponse: ResponseModel<UpdateParticipantPermissions.Response>? =
                    typeAdapter.fromJson(it)
                errorResponse = jsonResponse ?: errorResponse
            }
            errorResponse.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            (errorResponse.error ?: if (errorResponse.result == null) EndpointError.requestDecodeError else null)?.also {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        } catch (e: Exception) {
            // The last Logger argument is false only when the failing request is the
            // PostEndpointErrors method itself.
            Logger.log(
                controller.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val errorResponse =
                ResponseModel<UpdateParticipantPermissions.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
                )
            errorResponse.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            errorResponse.error?.also {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
