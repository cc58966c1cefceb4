/*
 * An Rx mapping step that keeps only sources whose type is exactly "primary" or "secondary", in
 * their original order.
 */
package nexus.wallet.ui.dialogs

import io.reactivex.rxjava3.functions.Function
import nexus.wallet.models.ProfileSourceObject

internal object PrimarySecondaryFilter : Function<List<ProfileSourceObject>, List<ProfileSourceObject>> {

	override fun apply(sources: List<ProfileSourceObject>): List<ProfileSourceObject> =
		sources.filter { pro ->
			pro.type == "primary" || pro.type == "secondary"
		}

}
