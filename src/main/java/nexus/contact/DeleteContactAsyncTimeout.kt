package nexus.contact

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.methods.DeleteContact
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

/**
 * Delete contact timeout operation.
 *
 * @param request The request endpoint model.
 * @param timer The timer to cancel on complete.
 * @param networkController Network controller.
 * @param localId The local contact id.
 * @param cancelable The cancellable continuation to resume on.
 * @param controller The contact controller instance.
 */
class DeleteContactAsyncTimeout(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val localId: String,
    private val cancelable: CancellableContinuation<Boolean>,
    private val controller: ContactController
) : TimerTask() {

    /**
     * Runs when no response arrived in time. Resumes the continuation with false, then stops the
     * timer and removes the request id from the controller's pending requests.
     */
    override fun run() {
        var response: ResponseModel<DeleteContact.Response> = ResponseModel(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError
        )

        if (response.result != null) {
            NCPCore.instance.database.run(
                DeleteContactAsyncAction(
                    localId = localId,
                    cancelable = cancelable,
                    controller = controller
                )
            )
        }

        response.error?.let {
            this.cancelable.resume(false)
        }
        // Cancelling a Timer from inside its own task lets this run finish but stops any further
        // runs.
        this.timer.cancel()
        // Removal is keyed by request id, so it must match the id the request was registered
        // under.
        this.networkController.requests.remove(this.request.id)
        Log.e(this.networkController.TAG, "TimeOut: ${this.request.method}")
    }
}
