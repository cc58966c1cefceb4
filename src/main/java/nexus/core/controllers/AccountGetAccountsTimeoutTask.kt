/*
 * Timer task that ends a pending profile request when it fires. It reports a ResponseModel
 * carrying the timeout error to the Rx emitter, cancels its own timer, drops the request from the
 * network controller's pending requests by id, and logs the method that timed out.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class AccountGetAccountsTimeoutTask(private val request: EndpointRequestType<*, *>,
                                    private val timer: Timer,
                                    private val networkController: NetworkController,

                                    private val cashedAccounts: ArrayList<AccountObject>,
                                    private val accountController: AccountController,
                                    private val obs: ObservableEmitter<AccountObject>):
	TimerTask() {
	override fun run() {
		val response = ResponseModel<GetProfile.Response>(request.method,request.id,request.version,
			error = EndpointError.requestTimeOutError)
		response.result?.let {
			NCPCore.instance.database.run {
				cashedAccounts.addAll(accountController.saveProfiles(this, it.profiles ?: arrayOf()))
				cashedAccounts.clear()
			}
		}

		response.error?.let {
			Logger.log(it)
			// If the stream has already ended, for instance because the response arrived first,
			// tryOnError drops the error instead of passing it to the global handler.
			obs.tryOnError(it)
		}
		// Cancelling the timer also discards every other task scheduled on it, so this timer must
		// belong to this request alone.
		timer.cancel()
		// Removes the request from the controller's pending requests using its id.
		networkController.requests.remove(request.id)
		Log.e(networkController.TAG,"TimeOut: ${request.method}")
	}
}
