/*
 * Holds process-wide chat UI state: the Application, an optional delegate and the chatui shared
 * preferences. initialize must run before appContext or preferences is read, since both are
 * lateinit and throw until set. logout regenerates message caches and wipes those preferences.
 */
package nexus.chatui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.File
import nexus.chatui.utils.AppMediaController
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.emoji.IosEmojiProvider
import nexus.chatui.widgets.emoji.ui.EmojiManager

object ChatUiController {

    @JvmStatic @get:JvmName("appContext") @set:JvmName("appContext")
    lateinit var appContext: Application

    @JvmStatic
    fun getAppContext(): Application = appContext
    @JvmField
    var delegate: ChatUiDelegate? = null
    lateinit var preferences: SharedPreferences

    @JvmStatic
    fun initialize(context: Application, delegate: ChatUiDelegate?) {
        appContext = context
        this.delegate = delegate
        preferences = context.getSharedPreferences("chatui", Context.MODE_PRIVATE)
        AppMediaController.getInstance()
        EmojiManager.install(IosEmojiProvider())
        ChatUiUtils.generateMsgViewCache(false)
        ChatImageUtils.loadWallpaper(false)
    }

    fun logout() {
        ChatUiUtils.generateMsgSizes()
        ChatUiUtils.generateMsgViewCache(true)
        ChatImageUtils.loadWallpaper(false)
        // apply writes asynchronously, so the cleared file may not be on disk yet when logout
        // returns.
        preferences.edit().clear().apply()
    }

    // Retries filesDir a few times, then falls back to <dataDir>/files
    @JvmStatic
    val filesDirFixed: File
        get() {
            // filesDir can return null, so the loop asks up to ten times and returns the first
            // non-null directory.
            for (n in 0..9) {
                return appContext.filesDir ?: continue
            }
            return try {
                val info: ApplicationInfo = appContext.applicationInfo
                val filesDir = File(info.dataDir, "files")
                filesDir.mkdirs()
                filesDir
            } catch (e: Exception) {
                Log.e("TAG", "getFilesDirFixed: ", e)
                // This last resort, used when the fallback above throws, builds the conventional
                // private path from the package name and does not create the directory.
                File("/data/data/" + appContext.packageName + "/files")
            }
        }

}
