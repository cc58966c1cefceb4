/*
 * Timer task that ends a pending GetProfile call with a timeout. When it fires, it builds a
 * ResponseModel carrying requestTimeOutError and applies the same profile-or-error dispatch as
 * GetProfileCallback to the emitter. It then cancels its timer, removes the request id from the
 * network controller's pending requests and logs the timed-out method.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class GetProfileTimeoutTask constructor(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: AccountController,
    private val emitter: ObservableEmitter<AccountObject>
) : TimerTask() {
    override fun run() {
        ResponseModel<GetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).also { response ->
            response.result?.also { result ->
                result.profiles?.firstOrNull()
                    .also { profile ->
                        if (profile != null) {
                            NCPCore.instance.database.run(
                                SaveProfileAction(
                                    controller,
                                    profile,
                                    emitter
                                )
                            )
                        } else {
                            emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                        }
                    }
            }

            response.error?.also { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }

            // Timer.cancel discards the tasks still scheduled on this timer but does not stop the
            // current run, so the cleanup below still executes.
            timer.cancel()
            // The entry is removed only after the emitter has been notified.
            networkController.requests.remove(request.id)
            Log.e(networkController.TAG, "TimeOut: ${request.method}")
        }
    }
}
