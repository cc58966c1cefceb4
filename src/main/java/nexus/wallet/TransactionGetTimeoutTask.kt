/*
 * Runs when a transaction-get request has waited too long, reports requestTimeOutError to the
 * emitter and cleans up. It builds a ResponseModel from the request's method, id and version. It
 * then applies the same save-and-emit or log-and-onError steps as the response paths. Finally it
 * cancels its Timer, removes the request's entry from networkController.requests and logs the
 * timed-out method.
 */
package nexus.wallet

import android.util.Log

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.WalletController.WalletControllerError
import nexus.wallet.methods.transaction.TransactionGet
import nexus.wallet.models.TransactionObject

class TransactionGetTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: WalletController,
    private val database: SQLiteDatabase,
    private val emitter: ObservableEmitter<TransactionObject>,
) : TimerTask() {

    override fun run() {
        ResponseModel<TransactionGet.Response?>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
            .apply {
                this.result
                    ?.run {
                        controller.saveTransaction(this)
                            ?.firstOrNull()
                            ?.run {
                                emitter.onNext(this)
                                emitter.onComplete()
                            }
                            ?: run { emitter.onError(WalletControllerError.transactionSaveError.error) }
                    }
                this.error
                    ?.run {
                        Logger.log(this)
                        emitter.onError(this)
                    }
                // cancel() stops the whole Timer and discards any other tasks scheduled on it, but
                // this run still finishes.
                timer.cancel()
                // This drops the pending entry keyed by request.id from the shared requests map.
                networkController.requests.remove(request.id)
                Log.e(networkController.TAG, "TimeOut: ${request.method}")
            }
    }
}
