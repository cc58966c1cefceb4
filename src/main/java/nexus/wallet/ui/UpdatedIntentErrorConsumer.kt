/*
 * Handles a failed intent refresh on the UI thread: if TransferActivity is still alive, it
 * dismisses the progress dialog and shows a top-up error dialog. The throwable's contents are not
 * used; the user always sees the same fixed message.
 */
package nexus.wallet.ui

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.wallet.R

class UpdatedIntentErrorConsumer(
    private val activity: TransferActivity
) : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.progressDialog.dismiss()

                val title = activity.getString(R.string.topup)
                val details = activity.getString(R.string.topup_error)
                ViewUtils.showErrorDialog(activity, title, details)
            }
        }
    }
}
