/*
 * Saves a fetched profile inside a database callback and reports the outcome to an Rx emitter.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.models.ProfileObject

internal class ProfileSaveAction internal constructor(private val controller: WalletController, private val resp: ProfileGet.Response, private val obs: ObservableEmitter<ProfileObject>) : Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {

        // A ProfileObject from saveProfile is emitted and the stream completes; null sends
        // profileSaveError instead.
        controller.saveProfile(db, resp)?.also {
            obs.onNext(it)
            obs.onComplete()
        } ?: obs.onError(WalletController.WalletControllerError.profileSaveError.error)
    }
}
