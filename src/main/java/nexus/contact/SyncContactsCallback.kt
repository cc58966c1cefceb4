/*
 * Turns the HTTP outcome of a contact sync into a Boolean passed to completion. The response is
 * decoded into a ResponseModel, and completion runs once for each of its result and error that is
 * non-null: true for a result, false for an error. The error case is also logged. A network
 * failure, a non-success status, a missing body, a null decode or a decode exception each build a
 * fallback model from the request's method, id and version with requestNetworkError. That fallback
 * goes through the same result and error checks.
 */
package nexus.contact

import java.io.IOException
import nexus.contact.methods.ContactSynchronization
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SyncContactsCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val completion: (Boolean) -> Unit
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val response = ResponseModel<ContactSynchronization.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )
        response.result?.let {
            completion(true)
        }
        response.error?.let {
            completion(false)
            Logger.log("ContactController", "syncContacts: $it")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body at once, so the body is read only here and the text is
        // reused for logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // Decoding is tried only when the status is successful and a body was read; anything else
        // takes the fallback below.
        if (response.isSuccessful && responseBody != null) {
            try {
                val contactResponse = controller.core.json
                    .adapter<ResponseModel<ContactSynchronization.Response>>(SyncResponseToken().type)
                    .fromJson(responseBody)
                // fromJson returns null for a JSON null body, which is treated like a failed
                // response.
                if (contactResponse != null) {
                    contactResponse.result?.let {
                        completion(true)
                    }
                    contactResponse.error?.let {
                        completion(false)
                        Logger.log("ContactController", "syncContacts: $it")
                    }
                } else {
                    val default = ResponseModel<ContactSynchronization.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    default.result?.let {
                        completion(true)
                    }
                    default.error?.let {
                        completion(false)
                        Logger.log("ContactController", "syncContacts: $it")
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON or a type mismatch lands here, and is reported as a network error
                // rather than a decode error.
                Logger.log(controller.TAG + ":decode", ex, true)
                val default = ResponseModel<ContactSynchronization.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                default.result?.let {
                    completion(true)
                }
                default.error?.let {
                    completion(false)
                    Logger.log("ContactController", "syncContacts: $it")
                }
            }
        } else {
            val default = ResponseModel<ContactSynchronization.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            default.result?.let {
                completion(true)
            }
            default.error?.let {
                completion(false)
                Logger.log("ContactController", "syncContacts: $it")
            }
        }
    }
}
