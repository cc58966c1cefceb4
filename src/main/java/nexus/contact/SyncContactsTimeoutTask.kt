/*
 * Fires when a contact sync runs past its deadline. It passes a requestTimeOutError model through
 * the same result and error checks, which calls completion(false) and logs. It then cancels the
 * owning timer so no other task on it runs. It also removes the request from controller.requests
 * by its id.
 */
package nexus.contact

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.contact.methods.ContactSynchronization
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class SyncContactsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val completion: (Boolean) -> Unit
): TimerTask() {
    override fun run() {
        val timeOut = ResponseModel<ContactSynchronization.Response>(
            request.method, request.id, request.version,
            null, EndpointError.requestTimeOutError
        )
        timeOut.result?.let {
            completion(true)
        }
        timeOut.error?.let {
            completion(false)
            Logger.log("ContactController", "syncContacts: $it")
        }
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
