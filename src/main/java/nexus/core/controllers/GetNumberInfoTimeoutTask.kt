/*
 * Fires when a number-info request has waited too long. A requestTimeOutError response is logged,
 * and the waiting coroutine is resumed with null before the request is torn down.
 */
package nexus.core.controllers

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.models.AccountObject
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.util.Logger
import java.util.Timer
import java.util.TimerTask

class GetNumberInfoTimeoutTask(private val request:EndpointRequestType<*, *>,private val timer: Timer,private val networkController:NetworkController,private val continuation: CancellableContinuation<AccountObject?>,private val accountController:AccountController):TimerTask()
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
                NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
            }
            response.error?.let { error ->
                Logger.log("requestGetNumberInfoSync", error)
                this.continuation.resume(null)
            }
        }
        // Cancelling the Timer discards any task still scheduled on it and ends its thread. Then
        // request.id is removed from networkController.requests, and the timeout is written to the
        // Android error log with the method name.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }
}
