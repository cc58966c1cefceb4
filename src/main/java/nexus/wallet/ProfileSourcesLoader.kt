/*
 * Feeds an observable of active profile sources, either from the database or from the network. If
 * a fresh source in the requested language exists, all active sources are emitted as one list,
 * whatever their language, and the emitter completes. Otherwise the remote request is subscribed
 * with consumers that receive the emitter, and the disposable is held in controller.bag.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.util.Logger
import nexus.wallet.models.ProfileSourceObject

internal class ProfileSourcesLoader(
        private val emitter: ObservableEmitter<List<ProfileSourceObject>>,
        private val controller: WalletController,
        private val language: String

) : (SQLiteDatabase) -> Any {

    override fun invoke(db: SQLiteDatabase): Any {
        return try {
            val sources = ProfileSourceObject.findAllActive(db)
            // Cached sources are used only if one of them matches the language and is still fresh
            val found = sources.firstOrNull { it.sourceInfo.language == language && System.currentTimeMillis() - it.updatedAt < controller.sourceUpdateTime }
            // An empty table also lands here, since firstOrNull then finds nothing and a network
            // request is made.
            if (found == null) {
                controller.requestProfileGetSources(language)
                        .subscribe(
                                ProfileSourcesSuccessConsumer(emitter),
                                ProfileSourcesErrorConsumer(emitter),
                                {},
                                controller.bag
                        )
            } else {
                emitter.run {
                    sources.toList().also {
                        onNext(it)
                        onComplete()
                    }
                }
                Unit
            }
        } catch (ex: Exception) {
            Logger.log("WalletController:profileGetSources", ex)
            // Errors from the database read or the subscription end the stream with that same
            // exception.
            emitter.onError(ex)
            Unit
        }
    }
}
