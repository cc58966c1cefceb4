package nexus.core.controllers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class AccountController : AnyController() {
    /**
     * Requests phone number info using an Observable.
     *
     * @param identifier The phone number
     * @param type The type of number
     *
     * @return The phone number info
     */

    fun requestGetNumberInfo(
        identifier: String,
        type: AccountGetInfo.IdentifierType
    ): Observable<AccountObject> {
        // Each subscription sends its own request, started on an io thread; results are delivered
        // on the main thread.
        return Observable.create<AccountObject> { obs ->
            val request = AccountGetInfo(AccountGetInfo.Params(identifier, type))

            // sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(request) { response ->
                response.result?.let { result ->
                    core.database.run {
                        val account = result.account
                        // A missing account completes the stream without emitting, so subscribers
                        // see an empty Observable rather than an error.
                        if (account != null) {
                            obs.onNext(account)
                        }
                        obs.onComplete()
                    }
                }
                // tryOnError drops an error that arrives after the stream has already terminated,
                // instead of passing it to the global RxJava error handler.
                response.error?.let { error ->
                    obs.tryOnError(error)
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Requests phone number info using Coroutines.
     *
     * @param identifier The phone number
     * @param type The type of number
     *
     * @return The phone number info
     */

    suspend fun requestGetNumberInfoSync(
        identifier: String,
        type: AccountGetInfo.IdentifierType
    ): AccountObject? {
        return suspendCancellableCoroutine { obs ->
            val request = AccountGetInfo(AccountGetInfo.Params(identifier, type))

            // sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(request) { response ->
                response.result?.let { result ->
                    NCPCore.instance.database.run {
                        // A result without an account also resumes with null, the same value a
                        // failure produces.
                        obs.resume(result.account)
                    }
                }
                response.error?.let { error ->
                    // failures are logged and reported as a null result
                    Logger.log("requestGetNumberInfoSync", error as Exception)
                    obs.resume(null)
                }
            }
        }
    }

}
