/*
 * A TimerTask that ends a get-account-by-username request when its timer fires. It resumes the
 * waiting caller through the same result-or-error shape as the reply handlers, using
 * EndpointError.requestTimeOutError. It then cancels its Timer and removes the request id from the
 * network controller's requests.
 */
package nexus.core.controllers

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject
import nexus.core.util.Logger

internal class AccountGetByUsernameTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val accountController: AccountController,
    private val continuation: CancellableContinuation<AccountObject?>
) : TimerTask() {

    override fun run() {

            var decodeError =
                ResponseModel<AccountGetInfo.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestTimeOutError
                )
            decodeError.result?.run {
                accountController.core.database.run(
                    SaveAccountInfoAction(
                        continuation,
                        accountController,
                        this
                    )
                )
            }
            decodeError.error?.run {
                Logger.log(
                    "getAccountByUsername", this
                )
                // onError
                continuation.resume(
                    null
                )
            }
        // Calling cancel from inside a running task lets this task finish but discards any other
        // tasks still scheduled on the same timer.
        timer.cancel()
        // Removes the request's entry from the network controller's requests map, keyed by its id.
        network.requests.remove(request.id)
        // Logged at error level with the method name, as "TimeOut: " followed by request.method.
        Log.e(
            network.TAG,
            "TimeOut: ${request.method}"
        )
    }
}
