/*
 * An Rx error consumer for the intent update that, while the dialog is live, dismisses its
 * progress indicator and shows an error dialog.
 */
package nexus.wallet.ui.dialogs

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.wallet.R

internal class UpdatedIntentErrorConsumer(private val dialog: TransferAcceptDialog) : Consumer<Throwable> {

	override fun accept(error: Throwable) {
		if (this.dialog.isLive) {
			this.dialog.progress.dismiss()
			// The throwable is not shown; the message comes from the dialog's
			// operationErrorMessage.
			ViewUtils.showErrorDialog(
				activity = this.dialog.activity,
				title = this.dialog.activity.getString(R.string.transfer),
				message = this.dialog.operationErrorMessage
			)
		}
	}

}
