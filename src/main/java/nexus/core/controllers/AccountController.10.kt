package nexus.core.controllers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetEmail
import nexus.core.methods.account.SetPhone

class AccountController : AnyController() {

    // region ${ :SetEmail }

    fun requestSetEmail(
        referenceId: String,
        email: String,
        type: String
    ): Observable<SetEmail.Response> {
        // Each subscription sends a new socket request on the io scheduler, and the outcome
        // arrives on the Android main thread.
        return Observable.create<SetEmail.Response> { emitter ->
            val params =
                SetEmail.Params(referenceId, email, type)
            val req = SetEmail(params)

            NCPCore.getInstance().network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { res: ResponseModel<SetEmail.Response> ->
                res.result?.also { result ->
                    requestGetProfile(null)
                    // A profile refresh is started before subscribers receive the result.
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                // tryOnError drops the error, instead of passing it to RxJavaPlugins, once the
                // stream is disposed or already completed by a result. A response with neither
                // result nor error leaves the stream open.
                res.error?.also { error -> emitter.tryOnError(error) }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // endregion

    // region ${ :SetPhone }

    fun requestSetPhone(
        referenceId: String,
        phone: String,
        type: String
    ): Observable<SetPhone.Response> {
        return Observable.create<SetPhone.Response> { emitter ->
            val params =
                SetPhone.Params(referenceId, phone, type)
            val req = SetPhone(params)

            NCPCore.getInstance().network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { res: ResponseModel<SetPhone.Response> ->
                res.result?.also { result ->
                    requestGetProfile(null)
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                // Same error handling as requestSetEmail.
                res.error?.also { error -> emitter.tryOnError(error) }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // endregion
}
