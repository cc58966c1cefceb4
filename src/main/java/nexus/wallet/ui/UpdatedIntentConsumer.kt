/*
 * Hands a newly loaded Intent to TransferActivity on the UI thread, storing it and resolving it
 * again, but only while the activity is neither finishing nor destroyed.
 */
package nexus.wallet.ui

import io.reactivex.rxjava3.functions.Consumer
import nexus.wallet.common.Intent

class UpdatedIntentConsumer(
    private val activity: TransferActivity
) : Consumer<Intent> {

    override fun accept(newIntent: Intent) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.intentObject = newIntent
                activity.resolveIntent(newIntent)
            }
        }
    }
}
