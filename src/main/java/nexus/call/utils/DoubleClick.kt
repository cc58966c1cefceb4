/*
 * Turns taps on a view into single or double clicks by counting them and deciding on the main
 * looper after interval ms.
 */
package nexus.call.utils

import android.os.Handler
import android.os.Looper
import android.view.View

class DoubleClick(
    private val doubleClickListener: DoubleClickListener,
    private var interval: Long = 200
) : View.OnClickListener {

    private val handler = Handler(Looper.getMainLooper())
    private var counterClicks: Int = 0
    private var isBusy = false

    override fun onClick(view: View) {
        if (!isBusy) {
            isBusy = true
            counterClicks++

            handler.postDelayed({
                // Every tap posts its own check; after two quick taps the first check sees 2,
                // fires the double click and resets, so the second check sees 0 and does nothing.
                if (counterClicks >= 2) {
                    this.doubleClickListener.onDoubleClickEvent(view)
                }
                if (counterClicks == 1) {
                    this.doubleClickListener.onSingleClickEvent(view)
                }
                counterClicks = 0
            }, interval)

            isBusy = false
        }
    }
}
