package us.jalrelin.app.app

import android.content.Intent
import android.util.Log

import us.jalrelin.app.MainApplication

/**
 * Shows the unread count on the launcher icon. Launchers that draw badges from notifications need
 * nothing more; the others take the count from the badge broadcast sent here.
 */
object AppNotificationBadge {
    @JvmStatic
    fun applyCount(count: Int) {
        val context = MainApplication.instance
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        try {
            val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            intent.putExtra("badge_count", count)
            intent.putExtra("badge_count_package_name", context.packageName)
            intent.putExtra("badge_count_class_name", launcher.className)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e("AppNotificationBadge", "applyCount: ", e)
        }
    }
}
