/*
 * Completes a suspended delete-all-contacts call from OkHttp's callback for its request. Transport
 * failures, non-2xx statuses, missing or undecodable bodies and a JSON null all become a
 * ResponseModel carrying requestNetworkError, built from the request's method, id and version; a
 * decoded body is used as is. A model with a result passes the continuation to
 * DeleteAllContactsAction on NCPCore's database, while one with an error resumes it with false.
 */
package nexus.contact

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.methods.DeleteAllContacts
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
 * A CancellableContinuation may be resumed only once, so each outcome either resumes it here or
 * hands it to DeleteAllContactsAction.
 */
internal class DeleteAllContactsCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val contactController: ContactController,
    private val continuation: CancellableContinuation<Boolean>
) : Callback {


    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response: ResponseModel<DeleteAllContacts.Response> =
            ResponseModel(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

        response.result?.let {
            NCPCore.instance.database.run(DeleteAllContactsAction(
                contactController = contactController,
                continuation = continuation
            ))
        }

        response.error?.let {
            continuation.resume(false)
        }
    }

    override fun onResponse(call: Call, response: okhttp3.Response) {

        // string() reads the whole body and can be called only once, so the text is kept for both
        // the log and the decode.
        val responseBody = response.body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // isSuccessful covers codes 200 to 299; a 404 with a JSON body, for example, skips
        // decoding and resumes with false in the else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                val json = networkController.core.json
                // The Gson TypeToken subclass keeps the full generic type, which Moshi needs to
                // build this adapter.
                val jsonAdapter: JsonAdapter<ResponseModel<DeleteAllContacts.Response>> =
                    json.adapter(DeleteAllContactsResponseType().type)
                // This shadows the OkHttp response parameter. Moshi returns null for a body of
                // literal null, which falls back to a requestNetworkError model.
                val response: ResponseModel<DeleteAllContacts.Response> =
                    jsonAdapter.fromJson(responseBody) ?: ResponseModel(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )

                response.result?.let {
                    NCPCore.instance.database.run(DeleteAllContactsAction(
                        contactController = contactController,
                        continuation = continuation
                    ))
                }

                // A server error resumes with false; its details are not passed on.
                response.error?.let {
                    continuation.resume(false)
                }

            }catch (ex: Exception) {
                // Malformed JSON or a type mismatch is still reported as requestNetworkError.
                Logger.log("${networkController.TAG}:decode", ex, true)
                val response: ResponseModel<DeleteAllContacts.Response> =
                    ResponseModel(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )

                response.result?.let {
                    NCPCore.instance.database.run(DeleteAllContactsAction(
                        contactController = contactController,
                        continuation = continuation
                    ))
                }

                response.error?.let {
                    continuation.resume(false)
                }
            }
        }else {
            val response: ResponseModel<DeleteAllContacts.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )

            response.result?.let {
                NCPCore.instance.database.run(DeleteAllContactsAction(
                    contactController = contactController,
                    continuation = continuation
                ))
            }

            response.error?.let {
                continuation.resume(false)
            }
        }
    }
}
