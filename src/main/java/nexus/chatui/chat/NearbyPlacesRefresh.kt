/*
 * Main-thread refresh after a venue search: redraws the list and shows the no-results label when
 * allPlaces is empty.
 */
package nexus.chatui.chat

import android.view.View

internal class NearbyPlacesRefresh(private val activity: MapActivity) : Runnable {

    override fun run() {
        if (activity.isDestroyed || activity.isFinishing) return

        activity.adapter?.run {
            notifyDataSetChanged()
        }
        activity.tvResult.visibility = if (activity.allPlaces.size > 0) View.GONE else View.VISIBLE
    }
}
