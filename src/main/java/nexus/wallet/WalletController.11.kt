package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.transaction.TransactionGetAll
import nexus.wallet.models.TransactionObject

class WalletController: AnyController() {

    fun getDescriptions(ids: Array<String>, language: String, completion: (Array<Descriptions>) -> Unit) {
        core.database.run(GetDescriptionsTask(ids, completion, language, this))
    }

    fun requestTransactionAll(offset: Int, limit: Int, page: Int): Observable<ArrayList<TransactionObject>> {
        // Nothing here emits directly; the network callback or a database task drives the emitter,
        // and subscribers receive values on the main thread.
        return Observable.create<ArrayList<TransactionObject>> { observableEmitter: ObservableEmitter<ArrayList<TransactionObject>> ->
            val transactionGetAll = TransactionGetAll(parameters = TransactionGetAll.Params(page, limit))

            // Offset is not sent to the server, only page and limit are; offset only decides how
            // an error is routed below.
            NCPCore.instance.network.request(transactionGetAll) { response ->
                response.result?.let { resp ->
                    NCPCore.instance.database.run(RequestTransactionAllResultTask(this, resp, observableEmitter))
                }
                // Result and error are checked separately, so a response carrying both would start
                // the result task and also report the error.
                response.error?.let { err ->
                    Logger.log(err)
                    // On the first page the error is handed to a database task instead of being emitted
                    if (offset == 0) {
                        NCPCore.instance.database.run(RequestTransactionAllErrorTask(limit, offset, observableEmitter))
                    } else {
                        observableEmitter.onError(err)
                    }
                }
            }

        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun requestTransactionGet(transactionId: String): Observable<TransactionObject> {
        return Observable.create<TransactionObject> { observableEmitter: ObservableEmitter<TransactionObject> ->
            NCPCore.instance.database.run(RequestTransactionGetTask(transactionId, observableEmitter, this))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun requestGetBalance(profileSourceId: String) {

        // Each call makes a fresh scope and drops the job, so this returns at once and nothing
        // here can await or cancel the work.
        CoroutineScope(Dispatchers.IO).launch {
            RequestGetBalanceBody(profileSourceId, this@WalletController)
        }

    }

}
