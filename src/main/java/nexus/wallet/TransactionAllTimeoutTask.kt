/*
 * Runs when a transaction-list request has waited too long and settles its emitter with
 * requestTimeOutError. It applies the same rule as the other handlers: offset 0 loads the stored
 * page through TransactionFindAllAction, and any other offset fails the emitter. After that, it
 * stops its own timer and removes the request's id from networkController.requests.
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
import nexus.wallet.methods.transaction.TransactionGetAll
import nexus.wallet.models.TransactionObject

class TransactionAllTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: WalletController,
    private val obs: ObservableEmitter<ArrayList<TransactionObject>>,
    private val offset: Int,
    private val limit: Int) : TimerTask()
{
    @Suppress("KotlinConstantConditions")
    override fun run()
    {
        val response: ResponseModel<*> =
            ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        val resp = response.result as TransactionGetAll.Response?
        if(resp != null)
            NCPCore.instance.database.run(
                    TransactionSaveAction(controller, resp, obs))
        if(response.error != null)
        {
            Logger.log(response.error!!)
            if(offset == 0)
                NCPCore.instance.database.run(TransactionFindAllAction(limit, offset, obs))
            else
                obs.onError(response.error!!)
        }
        // Cancelling from inside run lets this execution finish but prevents any further tasks on
        // this timer from running.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }

}
