/*
 * An Rx mapping step that turns an incoming profile into the source-list observable from the
 * wallet kit controller.
 */
package nexus.wallet.ui.dialogs

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import nexus.core.NCPCore
import nexus.wallet.getWalletKit
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject

internal object ProfileToSources : Function<ProfileObject, ObservableSource<out List<ProfileSourceObject>>> {

	/**
	 * Calls profileGetSources on every apply, in the current language, so each upstream profile
	 * yields a fresh source observable.
	 */
	override fun apply(profile: ProfileObject) =
		getWalletKit(NCPCore.getInstance()).controller.profileGetSources(NCPCore.currentLanguage)

}
