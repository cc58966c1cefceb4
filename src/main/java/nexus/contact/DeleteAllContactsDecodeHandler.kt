/*
 * Decodes delete-all-contacts response text handed in as a String and completes the waiting
 * coroutine from it. A null string, a JSON null or an exception while decoding each yield a
 * ResponseModel carrying requestDecodeError, built from the request's method, id and version. A
 * model with a result passes the continuation to DeleteAllContactsAction on NCPCore's database,
 * and a model with an error resumes it with false.
 */
package nexus.contact

import com.squareup.moshi.JsonAdapter

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.methods.DeleteAllContacts
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class DeleteAllContactsDecodeHandler (
    private val  request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val contactController: ContactController,
    private val continuation: CancellableContinuation<Boolean>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val json = networkController.core.json
            // Fallback model built up front and reused for both the null-input and the null-decode
            // case.
            val response: ResponseModel<DeleteAllContacts.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )

            val responseModel: ResponseModel<DeleteAllContacts.Response>
            if (responseData != null) {
                // The Gson TypeToken supplies the full generic type for Moshi's adapter.
                val  jsonAdapter = json.adapter<ResponseModel<DeleteAllContacts.Response>>(DeleteAllContactsDecodeResponseType().type)
                responseModel = jsonAdapter.fromJson(responseData) ?:
                    response
            }else { responseModel = response }

            responseModel.result?.let {
                NCPCore.instance.database.run(
                    DeleteAllContactsAction(
                        contactController = contactController,
                        continuation = continuation
                    )
                )
            }

            responseModel.error?.let {
                continuation.resume(false)
            }


        }catch (ex: Exception) {
            // send is false only when the failing request is itself the PostEndpointErrors method;
            // the message falls back to toString() when the exception has none.
            Logger.log(
                tag = networkController.TAG,
                message = ex.message ?: ex.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )
            val response: ResponseModel<DeleteAllContacts.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )

            // The rebuilt model carries requestDecodeError, so completion goes through the error
            // branch below.
            response.result?.let {
                NCPCore.instance.database.run(
                    DeleteAllContactsAction(
                        contactController = contactController,
                        continuation = continuation
                    )
                )
            }

            response.error?.let {
                continuation.resume(false)
            }
        }
    }
}
