package nexus.wallet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.Pair
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.methods.source.SourceGetAll

class WalletController:AnyController() {
    // region Sources
    fun requestSourceGetAll():Observable<Array<String>>{
        // Emits one array of source ids and then completes. The network callback either emits the
        // result or reports the error.
        return Observable.create<Array<String>> { observer ->

            // region Methods Request
            NCPCore.instance.network.request(SourceGetAll(SourceGetAll.Params())) { response ->
                // Parse Result
                (response.result as SourceGetAll.Response?)?.run {
                    observer.onNext(sources)
                    observer.onComplete()
                }
                // Parse Error
                response.error?.run {
                    Logger.log(this)
                    // tryOnError drops the error instead of sending it to the global RxJava
                    // handler if the subscriber has already disposed.
                    observer.tryOnError(this)
                }
            }
            // endregion
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fetches every id, then each source and its description. zip keeps the order of ids, fails
     * the whole list if any one request fails, and for an empty id array completes without
     * emitting.
     */
    fun requestSourceGetAll(language: String):Observable<List<Pair<Source,Descriptions>>>{
        return requestSourceGetAll()
                .flatMap { ids ->
                    val observableList = ids.map { id ->
                        requestSourceGet(id)
                                .flatMap { source ->
                                    getDescriptions(language, arrayOf(source.id)).map { descriptions -> Pair(source, descriptions.first()) }
                                }
                    }

                    // Collect every source with its description into one list
                    Observable.zip(observableList) { results ->
                        results.map {
                            // zip hands over an Array<Any?>, so each element is cast back to its
                            // pair.
                            @Suppress("UNCHECKED_CAST")
                            (it as Pair<Source, Descriptions>)
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * No schedulers are set here, so values arrive on whatever thread calls the completion.
     */
    fun getDescriptions(language: String, sourceIds: Array<String>): Observable<Array<Descriptions>> {
        return Observable.create<Array<Descriptions>> { obs ->
            getDescriptions(sourceIds, language) { descriptions ->
                obs.onNext(descriptions)
                obs.onComplete()
            }
        }
    }

    fun sourceGet(sourceId:String): Observable<Pair<Source, Descriptions?>>{
        return Observable.create<Pair<Source,Descriptions?>> { observer ->

            // region Methods Request
            NCPCore.instance.network.request(SourceGet(SourceGet.Params(sourceId))) { response ->
                // Parse Result
                (response.result as SourceGet.Response?)?.run {
                    // Completes only after the description lookup returns. The description is null
                    // when none exists for the current language.
                    this@WalletController.getDescription(sourceId, NCPCore.currentLanguage) { description ->
                        observer.onNext(Pair(source, description))
                        observer.onComplete()
                    }
                }
                // Parse Error
                response.error?.run {
                    Logger.log(this)
                    observer.onError(this)
                }
            }
            // endregion
        }
       .subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
    }

    fun getDescription(id: String, language: String, completion: (Descriptions?) -> Unit) {
        core.database.run {
            getDescriptions(arrayOf(id), language) { descriptions ->
                completion(descriptions.firstOrNull())
            }
        }
    }
    // endregion

}
