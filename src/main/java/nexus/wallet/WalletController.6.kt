package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Currency
import nexus.wallet.common.SelectedSource
import nexus.wallet.methods.validate.ValidateTransferAccept
import nexus.wallet.methods.validate.ValidateTransferRequest
import nexus.wallet.methods.validate.ValidateTransferSend

class WalletController : AnyController() {
	
	private fun validateTransferSendEmitter(
		transferID: String?,
		accountID: String,
		amount: Int,
		currency: Currency,
		selected: SelectedSource,
		emitter: ObservableEmitter<ValidateTransferSend.Response>
	) {
		// Params are filled by position, so this order must match the Params constructor.
		// transferID may be null.
		val req = ValidateTransferSend(
			ValidateTransferSend.Params(
				transferID,
				accountID,
				amount,
				currency,
				selected
			)
		)
		// Default request settings: sent over the socket, 30 second timeout
		NCPCore.instance.network.request(req, emitter)
	}
	
	// region Public methods
	
	fun requestValidateTransferAccept(
		transferID: String,
		profileSourceID: String
	): Observable<ValidateTransferAccept.Response> {
		// Nothing is sent until something subscribes, and each new subscriber sends its own
		// request. The request runs on the IO scheduler and results arrive on the main thread.
		return Observable.create<ValidateTransferAccept.Response> { emitter ->
			val req = ValidateTransferAccept(
				ValidateTransferAccept.Params(
					transferID,
					profileSourceID
				)
			)
			NCPCore.instance.network.request(req, emitter)
		}.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
	}
	
	fun requestValidateTransferRequest(
		accountId: String,
		amount: Int,
		currency: Currency,
		profileSource: String?
	): Observable<ValidateTransferRequest.Response> {
		// Same threading as above. profileSource may be null and is passed on unchanged.
		return Observable.create<ValidateTransferRequest.Response> { emitter ->
			requestValidateTransferRequestEmitter(
				accountId,
				amount,
				currency,
				profileSource,
				emitter
			)
		}.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
	}
	
}
