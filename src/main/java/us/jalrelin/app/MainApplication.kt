/*
 * Boots the application process: it loads the preference file, creates the main controller and a
 * main-thread Handler, initializes NCPCore with six kits and selects or migrates an account, then
 * reads the display metrics and registers a screen on/off receiver. attachBaseContext runs before
 * onCreate; it is where the preferences are first assigned and where a stored language override is
 * applied. The companion holds process-wide singletons that other code, including Prefs, reads
 * directly, so its lateinit fields must be set before any preference helper is called.
 */
package us.jalrelin.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.Locale
import nexus.billing.BillingKit
import nexus.call.CallKit
import nexus.chat.ChatKit
import nexus.contact.ContactKit
import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.KitBuilder
import nexus.core.util.FieldKey
import nexus.core.util.Logger
import nexus.passport.PassportKit
import nexus.wallet.WalletKit
import us.jalrelin.app.app.AppScreenReceiver
import us.jalrelin.app.app.ShortcutManager
import us.jalrelin.app.utils.AndroidUtils

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startTs = System.currentTimeMillis()
        instance = this
        // The controller is built before initAccount, which reads MainController.appCacheDir;
        // accountSwitched is then called on it once an account has been chosen or migrated.
        mainController = MainController(this)

        preferences = getSharedPreferences(Prefs.PREF_NAME, Context.MODE_PRIVATE)
        // Until this line runs, applicationHandler is null and runOnUIThread silently drops its
        // runnables.
        applicationHandler = Handler(applicationContext.mainLooper)

        initAccount()
        mainController.accountSwitched()

        (getSystemService(WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(displayMetrics)

        // If registration fails, the error is only logged and startup continues without screen
        // on/off events.
        try {
            val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            val mReceiver: BroadcastReceiver = AppScreenReceiver()
            registerReceiver(mReceiver, intentFilter)
        } catch (ex: Exception) {
            Log.e(TAG, "Error:onCreate: ", ex)
        }
        Log.d("App", "start time end: ${System.currentTimeMillis() - startTs}")
    }

    /**
     * Runs three steps in order. It converts the legacy server setting, then initializes NCPCore,
     * which returns the stored accounts. Last, it either logs in with the old app's saved
     * credentials when there are no accounts, or switches to the most recently selected one.
     */
    private fun initAccount() {
        Log.d("App", "start time after MainController init: ${System.currentTimeMillis() - startTs}")

        // migrate the legacy server setting to a build configuration
        val oldServer = Prefs.getStringPref(Prefs.KEY_SERVER, null)
        // Any stored value other than exactly "production" maps to DEV, and clearing KEY_SERVER
        // afterwards makes this migration run only once.
        if (oldServer != null) {
            val newConfig = if (oldServer == "production") {
                Constants.BuildConfiguration.PROD
            } else {
                Constants.BuildConfiguration.DEV
            }
            Prefs.setStringPref(Prefs.PREF_BUILD_CONFIG, newConfig.name)
            Prefs.setStringPref(Prefs.KEY_SERVER, null)
        }

        val kitList = arrayOf<KitBuilder>(BillingKit.builder, PassportKit.builder, ChatKit.builder, ContactKit.builder, CallKit.builder, WalletKit.builder)

        val accounts: Array<Account> = NCPCore.initialize(kitList, this.filesDir.absolutePath, MainController.appCacheDir.path, filesDir.absolutePath, Constants.defaultConfig)
        NCPCore.applicationName = getString(R.string.app_name)
        NCPCore.currentLanguage = AndroidUtils.lang
        Logger.getInstance().logToFile = Prefs.getBoolPref(Prefs.KEY_LOG_TO_FILE, false)

        Log.d("App", "start time after NCP init: ${System.currentTimeMillis() - startTs}")

        // A login is attempted only when both the old account id and the JWT are non-empty. Both
        // keys are cleared afterwards even if login returned null, so the attempt is not repeated.
        if (accounts.isEmpty()) {
            val oldAccountId = Prefs.getStringPref(Prefs.KEY_ACCOUNT, null)
            val oldJwt = Prefs.getStringPref(Prefs.KEY_JWT, null)
            if (!oldAccountId.isNullOrEmpty() && !oldJwt.isNullOrEmpty()) {
                Log.d(TAG, "initAccount: MIGRATE_FROM_OLD_APP: $oldAccountId")
                val account = NCPCore.getInstance().login(this, oldAccountId, oldJwt, Prefs.getOldAppViews())
                account?.setStringPref(FieldKey.countryCode, "TJ")
                Prefs.setStringPref(Prefs.KEY_ACCOUNT, null)
                Prefs.setStringPref(Prefs.KEY_JWT, null)
            }
        } else {
            // Picks the account with the largest lastSelected; on a tie, maxByOrNull keeps the
            // first one in array order.
            val lastAcc: Account? = accounts.maxByOrNull { it.lastSelected }
            if (lastAcc != null) {
                // Both Error and Exception are caught so a failed switch is logged rather than
                // ending startup. Shortcuts are refreshed only on Android 10 and above.
                try {
                    NCPCore.getInstance().switchAccount(applicationContext, lastAcc, true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ShortcutManager.createOrUpdateShortCuts(this)
                    }
                } catch (e: Error) {
                    Log.e(TAG, "initAccount: ", e)
                } catch (e: Exception) {
                    Log.e(TAG, "initAccount: ", e)
                }
            }
        }
    }


    /**
     * If no language is stored, the default equals the system language and the context passes
     * through unchanged. Otherwise the base context is wrapped with the stored locale and
     * MainController.localChanged is set.
     */
    override fun attachBaseContext(base: Context) {
        preferences = base.getSharedPreferences(Prefs.PREF_NAME, Context.MODE_PRIVATE)
        if (preferences.getString(Prefs.KEY_LANG, Locale.getDefault().language) != Locale.getDefault().language) {
            MainController.localChanged = true
            super.attachBaseContext(AndroidUtils.changeLocale(base, preferences.getString(Prefs.KEY_LANG, Locale.getDefault().language)))
        } else {
            super.attachBaseContext(base)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        mainController.onConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    companion object {

        private const val TAG = "MainApplication"

        @JvmStatic
        var startTs: Long = 0L

        lateinit var instance: MainApplication
            private set

        lateinit var preferences: SharedPreferences
            private set

        lateinit var mainController: MainController
            private set

        @JvmStatic
        @Volatile
        var applicationHandler: Handler? = null

        /**
         * Filled in onCreate from the default display; it stays zeroed if no WindowManager is
         * returned.
         */
        var displayMetrics = DisplayMetrics()

        @JvmStatic
        fun runOnUIThread(runnable: Runnable) {
            runOnUIThread(runnable, 0)
        }

        /**
         * A delay of exactly 0 posts to the end of the main queue, and any other value goes
         * through postDelayed; both do nothing while the handler is still null.
         */
        @JvmStatic
        fun runOnUIThread(runnable: Runnable, delay: Long) {
            if (delay == 0L) {
                applicationHandler?.post(runnable)
            } else {
                applicationHandler?.postDelayed(runnable, delay)
            }
        }

        @JvmStatic
        fun cancelRunOnUIThread(runnable: Runnable) {
            applicationHandler?.removeCallbacks(runnable)
        }
    }
}

/**
 * Kotlin form of the Java accessor MainApplication.Companion.getInstance(), which Kotlin code
 * cannot call on the instance property.
 */
fun MainApplication.Companion.getInstance(): MainApplication = MainApplication.instance
