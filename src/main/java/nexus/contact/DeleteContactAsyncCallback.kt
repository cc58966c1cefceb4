/*
 * Resolves a coroutine waiting on a contact delete from the outcome of an OkHttp call. A
 * successful reply with a body is decoded into a ResponseModel of DeleteContact.Response, and when
 * that model carries a result, a DeleteContactAsyncAction is handed to the shared database runner.
 * That action deletes the local row, publishes the Delete event and resumes the continuation
 * itself. Transport failures, non-success statuses, missing bodies, null decodes and decode
 * exceptions instead build a ResponseModel with requestNetworkError from the request's method, id
 * and version. These go through the same result and error checks, so the waiting caller gets
 * false.
 */
package nexus.contact

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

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
 * Delete contact http callback.
 *
 * @param networkController Network controller instance.
 * @param request The request endpoint model to decode the response for.
 * @param localId The local contact id.
 * @param cancelable The cancellable continuation to resume on.
 * @param controller The contact controller instance.
 */
class DeleteContactAsyncCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val localId: String,
    private val cancelable: CancellableContinuation<Boolean>,
    private val controller: ContactController
) : Callback {

    /**
     * OkHttp calls this when no HTTP response was obtained, for example on a connection failure or
     * a cancelled call.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(this.networkController.TAG + ":onFailure", e, true)
        // Built from the request's method, id and version so a transport failure takes the same
        // result/error path as a decoded reply.
        val response = ResponseModel<DeleteContact.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        )
        // The continuation is passed on, so on this branch the action, not this callback, resumes
        // it.
        if (response.result != null) {
            NCPCore.instance.database.run(DeleteContactAsyncAction(localId, cancelable, controller))
        }

        response.error?.let {
            this.cancelable.resume(false)
        }
    }

    /**
     * Called for every HTTP response, including 4xx and 5xx, so the status is checked before
     * decoding.
     */
    override fun onResponse(call: Call, response: Response) {
        // The body stream can be read once, so this single string is both logged and decoded.
        val responseBodyString = response.body?.string()
        Logger.log(this.networkController.TAG, "responseBody: ${responseBodyString}")
        if (response.isSuccessful && responseBodyString != null) {
            try {
                // The TypeToken subclass keeps the generic ResponseModel<DeleteContact.Response>
                // type at runtime so the adapter can build the nested response.
                val resType = DeleteContactAsyncResponseType().type
                val jsonAdapter = this.networkController.core.json.adapter<ResponseModel<DeleteContact.Response>>(resType)
                // Returns null for a JSON null body, which the else branch below handles.
                val responseModel = jsonAdapter.fromJson(responseBodyString)

                if (responseModel != null) {
                    if (responseModel.result != null) {
                        NCPCore.instance.database.run(
                            DeleteContactAsyncAction(
                                localId = localId,
                                cancelable = cancelable,
                                controller = controller
                            )
                        )
                    }

                    responseModel.error?.let {
                        this.cancelable.resume(false)
                    }
                } else {
                    // A body that decodes to null is reported as a network error, not a decode
                    // error.
                    val errorModel = ResponseModel<DeleteContact.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    )
                    if (errorModel.result != null) {
                        NCPCore.instance.database.run(
                            DeleteContactAsyncAction(
                                localId = localId,
                                cancelable = cancelable,
                                controller = controller
                            )
                        )
                    }

                    errorModel.error?.let {
                        this.cancelable.resume(false)
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON or a type mismatch lands here, and the tag gets a :decode suffix
                // to tell it apart from transport failures.
                Logger.log(this.networkController.TAG + ":decode", ex, true)
                val errorModel = ResponseModel<DeleteContact.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )
                if (errorModel.result != null) {
                    NCPCore.instance.database.run(
                        DeleteContactAsyncAction(
                            localId = localId,
                            cancelable = cancelable,
                            controller = controller
                        )
                    )
                }

                errorModel.error?.let {
                    this.cancelable.resume(false)
                }
            }
        } else {
            // Reached for a status outside 200..299 or an absent body, and both are reported as
            // requestNetworkError.
            val errorModel = ResponseModel<DeleteContact.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )
            if (errorModel.result != null) {
                NCPCore.instance.database.run(
                    DeleteContactAsyncAction(
                        localId = localId,
                        cancelable = cancelable,
                        controller = controller
                    )
                )
            }

            errorModel.error?.let {
                this.cancelable.resume(false)
            }
        }
    }

}
