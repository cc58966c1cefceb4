/*
 * Handles the OkHttp result of an update-participant-permissions request and turns it into one
 * terminal event on the Rx emitter: the decoded result followed by completion, or an
 * EndpointError. onFailure and every non-success path build a ResponseModel with a null result and
 * requestNetworkError, so they only ever reach tryOnError. A successful body is decoded by the
 * core's Moshi instance using the type from UpdatePermissionsResponseTypeToken. tryOnError drops
 * the error instead of raising it if the emitter was already terminated or disposed.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RequestUpdatePermissionsCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<Any>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val errorResponse =
            ResponseModel<UpdateParticipantPermissions.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
        // The result here is always null, so only the error branch below runs.
        errorResponse.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        errorResponse.error?.also {
            Logger.log(it)
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body in one call; a null body or a non-2xx status falls through
        // to the else branch.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                val type = UpdatePermissionsResponseTypeToken().type
                val json = controller.core.json
                val typeAdapter: JsonAdapter<ResponseModel<UpdateParticipantPermissions.Response>?> =
                    json.adapter(type)
                val jsonResponse: ResponseModel<UpdateParticipantPermissions.Response>? =
                    typeAdapter.fromJson(responseBody)
                var errorResponse = ResponseModel<UpdateParticipantPermissions.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                // A null decode, such as the JSON literal null, keeps the network-error model, so
                // the caller still gets a terminal event.
                errorResponse = jsonResponse ?: errorResponse
                errorResponse.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                (errorResponse.error ?: if (errorResponse.result == null) EndpointError.requestNetworkError else null)?.also {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            } catch (e: Exception) {
                // Any decode exception, such as malformed JSON, is logged and then reported as
                // requestNetworkError.
                Logger.log(controller.TAG + ":decode", e, true)
                val errorResponse =
                    ResponseModel<UpdateParticipantPermissions.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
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
        } else {
            val errorResponse =
                ResponseModel<UpdateParticipantPermissions.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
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
