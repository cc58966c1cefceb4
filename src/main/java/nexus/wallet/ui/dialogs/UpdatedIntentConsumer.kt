/*
 * An Rx success consumer that passes an updated intent to the dialog for resolving, but only while
 * the dialog is still live.
 */
package nexus.wallet.ui.dialogs

import io.reactivex.rxjava3.functions.Consumer
import nexus.wallet.common.Intent

internal class UpdatedIntentConsumer(private val dialog: TransferAcceptDialog) : Consumer<Intent> {

	override fun accept(intent: Intent) {
		if (this.dialog.isLive) {
			this.dialog.resolveIntent(intent)
		}
	}

}
