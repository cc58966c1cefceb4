package us.jalrelin.app.ui

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import nexus.passport.methods.PassportManager
import us.jalrelin.app.ui.widgets.rows.RowBadge

internal class AppStatusStep(
    private val appStatus: PassportManager.ApplicationStatus?,
    private val settings: BottomNavigationItemView?,
    private val activity: MainActivity
) {

    /**
     * The badge is taken to be the view at index 2, after the item's two own children.
     */
    fun run() {
        // Show a badge while the application is rejected, needs more documents or is new; otherwise remove it
        if (PassportManager.ApplicationStatus.REJECTED != appStatus && PassportManager.ApplicationStatus.REQUEST_MORE_DOCUMENTS != appStatus && PassportManager.ApplicationStatus.NEW != appStatus) {
            // Removal happens only when a third child exists, so a missing badge is a no-op.
            if ((settings?.childCount ?: 0) > 2) {
                settings?.removeViewAt(2)
            }
        } else if ((settings?.childCount ?: 0) <= 2) settings?.addView(RowBadge(activity).setCount(0))
    }

}
