/*
 * Ends a profile request that has run past its deadline, as a TimerTask on the given Timer. When
 * run, it sends a timeout error model for the request to the emitter. It then stops the timer,
 * removes the request's id from networkController.requests and logs the method name.
 */
package nexus.wallet

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.models.ProfileObject

class ProfileGetTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val walletController: WalletController,
    private val emitter: ObservableEmitter<ProfileObject>,
): TimerTask()
{
    override fun run()
    {
        // The model carries requestTimeOutError and no result argument, and tryOnError does not
        // signal an emitter that is already disposed.
        ResponseModel<ProfileGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).apply {
                result?.apply {
                    NCPCore.instance.database.run(
                        ProfileSaveAction(
                            walletController,
                            this,
                            emitter
                        )
                    )
                }
                error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
        }
        // Calling Timer.cancel inside run makes this the timer's last task execution and discards
        // any other tasks still scheduled on it.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
