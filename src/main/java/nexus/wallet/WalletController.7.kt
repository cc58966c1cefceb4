package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Currency
import nexus.wallet.common.Amount
import nexus.wallet.common.SelectedSource
import nexus.wallet.methods.validate.ValidateProfileSourceTopup
import nexus.wallet.methods.validate.ValidateTransferRequest
import nexus.wallet.models.ProfileObject

class WalletController: AnyController() {

    fun profileGet(): Observable<ProfileObject> {
        // The DAO query runs on the io scheduler. The profile or error arrives on the main thread.
        // A missing profile errors rather than completing empty.
        return Observable.create<ProfileObject> { obs->
            NCPCore.instance.currentAccount?.let { currentAccount ->
                NCPCore.instance.database.run { db ->
                    val profile = db.profileDao().getByAccount(currentAccount.id)
                    if (profile != null) {
                        obs.onNext(profile)
                        obs.onComplete()
                    } else {
                        obs.onError(WalletControllerError.profileNotFound.error)
                    }
                }
                // The explicit Unit keeps this block's result non-null, so the elvis branch runs
                // only when there is no current account.
                Unit
            } ?: obs.onError(WalletControllerError.currentAccountNotFound.error)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun requestValidateProfileSourceTopup(origin: SelectedSource, destination: SelectedSource, amount: Amount): Observable<ValidateProfileSourceTopup.Response> {

        // The create block runs per subscription, so each subscriber sends its own request.
        return Observable.create<ValidateProfileSourceTopup.Response> {
            val params = ValidateProfileSourceTopup.Params(origin, destination, amount)
            val req = ValidateProfileSourceTopup(params)
            // Sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(req, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun requestValidateTransferRequest(accountId: String, amount: Int, currency: Currency, profileSource: String?): Observable<ValidateTransferRequest.Response> {

        return Observable.create<ValidateTransferRequest.Response> {
            val params = ValidateTransferRequest.Params(accountId, amount, currency, profileSource)
            val req = ValidateTransferRequest(params)
            // Sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(req, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    enum class WalletControllerError (var code: Int) {
        currentAccountNotFound(0),
        profileNotFound(1),
        sourceNotFound(2),
        profileSaveError(3),
        transactionSaveError(4),
        descriptionsNotFound(5),
        profileSourceSaveError(5);

        /**
         * Each constant holds one Throwable, made once, whose message is the constant's name.
         * Every emission of that error reuses the same instance.
         */
        val error: Throwable = Throwable(this.name)
    }

}
