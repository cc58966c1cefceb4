package us.jalrelin.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

/**
 * MIUI keeps its own per-app notification switches; these helpers find MIUI and open that screen.
 */
object XiaomiUtilities {

    /**
     * MIUI sets the ro.miui.ui.version.name system property.
     */
    @JvmStatic
    fun isMIUI(): Boolean {
        return try {
            val properties = Class.forName("android.os.SystemProperties")
            val name = properties.getMethod("get", String::class.java).invoke(null, "ro.miui.ui.version.name") as String?
            !TextUtils.isEmpty(name)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens MIUI's notification settings for this app, or the app's system details screen when
     * that is not available.
     */
    @JvmStatic
    fun openNotifySettings(activity: Activity) {
        try {
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            intent.putExtra("extra_pkgname", activity.packageName)
            activity.startActivity(intent)
        } catch (e: Exception) {
            try {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)))
            } catch (ex: Exception) {
                Log.e("XiaomiUtilities", "openNotifySettings: ", ex)
            }
        }
    }
}
