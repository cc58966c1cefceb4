/*
 * Fires when a privacy-settings request has waited too long. It ends the Observable with a
 * requestTimeOutError through tryOnError, which is dropped if the subscriber has already gone.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetPrivacy

class GetPrivacyTimeoutTask(private val request:EndpointRequestType<*, *>,private val timer: Timer,private val networkController:NetworkController,private val emitter: ObservableEmitter<GetPrivacy.Response>):TimerTask()
{
    override fun run()
    {
        ResponseModel<Nothing>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError
        ).let { response ->
            response.result?.let { result ->
                emitter?.onNext(result)
                emitter?.onComplete()
            }
            response.error?.let { error ->
                emitter?.tryOnError(error)
            }
        }
        // Cancelling the Timer discards any other task still queued on it and ends its thread. The
        // request's entry is then removed from networkController.requests.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }
}
