package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.wallet.common.Descriptions
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject

/**
 * Internal class that saves the profile, source,
 * and description from the API calls using
 * [WalletController.saveProfileSources] and publishes
 * the resulting [ProfileSourceObject].
 *
 * @param walletController The [WalletController] that
 * called this class's constructor, needed to call
 * [WalletController.saveProfileSources] to persist the objects.
 *
 * @param profile The [ProfileSourceGet.Response] that came
 * from the API call.
 *
 * @param source The [SourceGet.Response] that came
 * from the API call.
 *
 * @param description The [Descriptions] model object
 * that belongs to the profile source.
 *
 * @param obs The [ObservableEmitter] that will publish the
 * [ProfileSourceObject] once it has actually been saved to the
 * database. If no [ProfileSourceObject] came out of the save,
 * this [obs] instance will emit the profile source save error.
 */
internal class ProfileSourceSaveAction(
        private val walletController: WalletController,
        private val profile: ProfileSourceGet.Response,
        private val source: SourceGet.Response,
        private val description: Descriptions,
        private val obs: ObservableEmitter<ProfileSourceObject>) : Function1<SQLiteDatabase, Unit> {

    /**
     * Saves exactly one profile/source/description triple and emits only the first object
     * returned. `also` returns its receiver, so the elvis runs only when the save returned
     * nothing, and then profileSourceSaveError is emitted.
     */
    override fun invoke(database: SQLiteDatabase) {
        walletController
                .saveProfileSources(
                        database,
                        arrayOf(Triple(profile, source,description)))
                .firstOrNull()
                ?.also { profileSource ->
                    obs.onNext(profileSource)
                    // The stream ends after this single value.
                    obs.onComplete()
                } ?: obs.onError(WalletController.WalletControllerError.profileSourceSaveError.error)
    }
}
