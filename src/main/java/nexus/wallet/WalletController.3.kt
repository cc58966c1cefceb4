package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.wallet.common.Intent
import nexus.wallet.methods.intent.transfer.IntentTransferCancel
import nexus.wallet.methods.intent.transfer.IntentTransferReject

/**
 * Wraps wallet socket requests as Observables that do their work on the io scheduler and deliver
 * on the Android main thread.
 */
class WalletController: AnyController() {
    fun requestIntentTransferCancel(
        transferID: String
    ): Observable<Intent> {
        // Cold: nothing is sent until subscription, and every subscription sends its own request.
        return Observable
            .create { emitter: ObservableEmitter<Intent> ->
                val params = IntentTransferCancel.Params(transferID)
                val req = IntentTransferCancel(params)
                val network = NCPCore.instance.network
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut: Long = 30

                // Encodes and sends the request, then hands the decoded response (or an encode error) back
                network.request(req, requestType, timeOut) { response ->
                    response.result?.let {
                        // A result ends the stream after exactly one item; if the response carries
                        // neither result nor error, the stream never terminates.
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    response.error?.let {
                        Logger.log(it)
                        // tryOnError, unlike onError, does nothing instead of reporting to the
                        // global error handler when the stream has already completed from a result
                        // or has been disposed.
                        emitter.tryOnError(it as Throwable)
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


    fun requestIntentTransferReject(
        transferID: String
    ): Observable<Intent> {
        return Observable
            .create { emitter: ObservableEmitter<Intent> ->
                val params = IntentTransferReject.Params(transferID)
                val req = IntentTransferReject(params)
                val network = NCPCore.instance.network
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut: Long = 30

                // Encodes and sends the request, then hands the decoded response (or an encode error) back
                network.request(req, requestType, timeOut) { response ->
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    response.error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it as Throwable)
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun requestIntentTransferRequest(
        accountID: String,
        amount: Int,
        currency: nexus.core.util.Currency,
        profileSource: String?
    ): Observable<Intent> {
        return Observable
            .create { emitter: ObservableEmitter<Intent> ->
                emitIntentTransferRequest(accountID, amount, currency, profileSource, emitter)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
