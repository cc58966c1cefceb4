/*
 * Consumer of saved profile sources that ignores each value it receives.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Consumer

import nexus.wallet.models.ProfileSourceObject

internal object SaveProfileConsumer : Consumer<ProfileSourceObject> {

    override fun accept(profileSource: ProfileSourceObject) {}
}
