/*
 * Timer task that ends a delete-all-contacts request that did not answer in time. When run, it
 * builds a requestTimeOutError ResponseModel from the request and resumes the waiting coroutine
 * with false through the error branch. It then cancels the shared timer and drops the request's
 * entry from networkController.requests.
 */
package nexus.contact

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.methods.DeleteAllContacts
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class DeleteAllContactsTimeoutTask (
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val contactController: ContactController,
    private val continuation: CancellableContinuation<Boolean>
) : TimerTask() {

    override fun run() {
        val response: ResponseModel<DeleteAllContacts.Response> =
            ResponseModel(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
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

        // Cancelling stops any other task scheduled on this timer; this task itself still finishes
        // normally.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
