/*
 * Completes a single-contact delete request from OkHttp's callback and reports through an Rx
 * ObservableEmitter. Transport failures, non-2xx statuses, missing or undecodable bodies and a
 * JSON null become a ResponseModel carrying requestNetworkError, built from the request's method,
 * id and version. A model with a result runs DeleteContactAction for localId on NCPCore's
 * database, which then emits true or false; a model with an error is sent to the emitter as an
 * error.
 */
package nexus.contact

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.contact.methods.DeleteContact
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * localId names the stored contact to remove once the server confirms.
 */
internal class DeleteContactCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val localId: String,
    private val emitter: ObservableEmitter<Boolean>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response: ResponseModel<DeleteContact.Response> =
            ResponseModel(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

        response.result?.let {
            NCPCore.instance.database.run(DeleteContactAction(localId, emitter))
        }

        // EndpointError is passed as the Throwable; tryOnError drops it instead of raising it
        // globally when the subscriber is already disposed.
        response.error?.let { err ->
            emitter.tryOnError(err)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body in one read, so the text is kept for logging and decoding.
        val responseBody = response.body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // Only codes 200 to 299 with a body are decoded; a 500, for example, goes straight to the
        // else branch and errors the emitter.
        if (response.isSuccessful && responseBody != null) {
            try {
                val json = networkController.core.json
                val jsonAdapter: JsonAdapter<ResponseModel<DeleteContact.Response>> =
                    json.adapter(DeleteContactResponseType().type)
                // Shadows the OkHttp response; a body of literal null decodes to null and falls
                // back to requestNetworkError.
                val response: ResponseModel<DeleteContact.Response> =
                    jsonAdapter.fromJson(responseBody) ?: ResponseModel(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )

                // The local row is deleted only after the server returns a result.
                response.result?.let {
                    NCPCore.instance.database.run(DeleteContactAction(localId, emitter))
                }

                response.error?.let { err ->
                    emitter.tryOnError(err)
                }

            }catch (ex: Exception) {
                Logger.log("${networkController.TAG}:decode", ex, true)
                val response: ResponseModel<DeleteContact.Response> =
                    ResponseModel(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )

                response.result?.let {
                    NCPCore.instance.database.run(DeleteContactAction(localId, emitter))
                }

                response.error?.let { err ->
                    emitter.tryOnError(err)
                }
            }
        }else {
            val response: ResponseModel<DeleteContact.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )

            response.result?.let {
                NCPCore.instance.database.run(DeleteContactAction(localId, emitter))
            }

            response.error?.let { err ->
                emitter.tryOnError(err)
            }
        }
    }
}
