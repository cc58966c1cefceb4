/*
 * Holds process-wide UI state: the Application, a main-looper Handler for posting work, and a
 * delegate. initialize must run first. Before it, getApplication throws, and runOnUIThread and
 * cancelRunOnUIThread do nothing because the handler is null. onConfigurationChanged forwards the
 * new uiMode to Theme.
 */
package nexus.appui

import android.app.Application
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Handler
import kotlin.jvm.JvmStatic

object AppUIController {

    @get:JvmName("application")
    var application: Application? = null
        private set

    var delegate: AppUIDelegate? = null

    @JvmStatic
    fun setApplication(application: Application?) {
        AppUIController.application = application
    }

    @JvmStatic
    fun getApplication(): Application {
        // Throws when no application has been stored yet by setApplication or initialize, and also
        // after setApplication(null).
        return application
            ?: throw Exception("AppUIController not initialized, please call AppUIController.initialize()")
    }

    private var appHandler: Handler? = null
    var appInBackground = false

    fun initialize(
        application: Application,
        appTheme: Themes,
        typeface: Typeface? = null,
        primaryColor: Int = 0xff4783FB.toInt(),
        primaryColorDark: Int = 0xff30A0A8.toInt(),
        delegate: AppUIDelegate
    ) {
        Theme.init(application, appTheme, typeface, primaryColor, primaryColorDark)
        this.application = application
        // The handler is bound to the main looper, so posted runnables execute on the UI thread.
        this.appHandler = Handler(application.mainLooper)
        this.delegate = delegate
    }

    @JvmStatic
    @JvmOverloads
    fun runOnUIThread(runnable: Runnable, delay: Long = 0) {
        if (delay == 0L) {
            appHandler?.post(runnable)
        } else {
            appHandler?.postDelayed(runnable, delay)
        }
    }

    @JvmStatic
    fun cancelRunOnUIThread(runnable: Runnable) {
        appHandler?.removeCallbacks(runnable)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        Theme.uiMode = newConfig.uiMode
    }

}
