package us.jalrelin.app.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent

import nexus.appui.Theme

/**
 * Opens web links in a Custom Tab, or in any browser when no Custom Tabs provider is installed.
 */
object AppBrowser {
    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        val uri = Uri.parse(url)
        try {
            CustomTabsIntent.Builder()
                .setToolbarColor(Theme.getColor("key_actionBar"))
                .setShowTitle(true)
                .build()
                .launchUrl(activity, uri)
        } catch (e: Exception) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (ex: Exception) {
                Log.e("AppBrowser", "openUrl: ", ex)
            }
        }
    }
}
