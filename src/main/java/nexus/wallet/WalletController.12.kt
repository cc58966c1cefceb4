package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.models.ProfileSourceObject

// This excerpt of the class holds the wallet requests that fetch a profile source
// balance and the profile descriptions, sent over HTTP or the socket and delivered
// as observables.
@Suppress("CheckResult", "DuplicatedCode")
class WalletController : AnyController() {
    fun getBalance(profileSourceId: String): Observable<ProfileSourceObject> {
        // The request is made on the IO scheduler, and results reach subscribers on the Android
        // main thread.
        return Observable.create<ProfileSourceObject> { emitter ->
            val params = ProfileSourceBalanceGet.Params(profileSourceId)
            val request = ProfileSourceBalanceGet(params)
            // Both callbacks run the same handling, so the outcome is the same whichever one
            // answers.
            NCPCore.getInstance().network.request(request, 30L, { response ->
                response.result?.let { result ->
                    NCPCore.getInstance().database.run {
                        // The balance is stored before the row is read back, so the emission
                        // follows the update. If no row exists for the id, nothing is emitted.
                        profileSourceInterface.updateProfileSourceBalance(profileSourceId, result.balanceTotal, result.balanceAvailable)

                        profileSourceInterface.getProfileSource(profileSourceId)?.let { profileSource ->
                            emitter.onNext(nexus.wallet.models.ProfileSourceObject)
                        }
                    }
                }

                response.error?.let { error ->
                    Logger.log(error)
                    // Only an error ends this stream; a result emits without completing.
                    emitter.onError(error)
                }
            }, { response ->
                response.result?.let { result ->
                    NCPCore.getInstance().database.run {
                        profileSourceInterface.updateProfileSourceBalance(profileSourceId, result.balanceTotal, result.balanceAvailable)

                        profileSourceInterface.getProfileSource(profileSourceId)?.let { profileSource ->
                            emitter.onNext(nexus.wallet.models.ProfileSourceObject)
                        }
                    }
                }

                response.error?.let { error ->
                    Logger.log(error)
                    emitter.onError(error)
                }
            })
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun saveProfileSourceOrder(profileSources: Array<String>) {
        // The caller is not told when the positions have been written.
        CoroutineScope(Dispatchers.IO).launch {
            // Array order becomes the stored position, starting at 0. Unknown addresses are
            // skipped but still use up their index: ["a","x","b"] with "x" unknown gives a=0, b=2.
            profileSources.forEachIndexed { index, profileSource ->
                NCPCore.getInstance().database.run {
                    profileSourceInterface.getProfileSourceByAddress(profileSource)?.let {
                        profileSourceInterface.updateOrderPosition(index, profileSource)
                    }
                }
            }
        }
    }

    fun requestGetDescriptions(language: String, sourceId: Array<String>? = null): Observable<Array<Descriptions>> {
        return Observable.create<Array<Descriptions>> { emitter ->
            val params = DescriptionsGet.Params(language, sourceId)
            val request = DescriptionsGet(params)
            NCPCore.getInstance().network.request(
                    request,
                    30L,
                    { response ->

                        response.result?.let { result ->
                            emitter.onNext(result.descriptions)
                            // A single result completes the stream.
                            emitter.onComplete()
                        }

                        response.error?.let { error ->
                            Logger.log(error)
                            // If the subscriber has already gone, tryOnError drops the error
                            // instead of sending it to RxJava's global error handler.
                            emitter.tryOnError(error)
                        }
                    },
                    { response ->

                        response.result?.let { result ->
                            emitter.onNext(result.descriptions)
                            emitter.onComplete()
                        }

                        response.error?.let { error ->
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
            )
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
