/*
 * Gathers app-wide Android helpers in one singleton that reaches resources through the application
 * instance. The chosen language is kept in the "pref_lang" preference, checked against
 * supportLanguages on read and applied by changeLocale. Push setup keeps a token and a sent flag
 * on the current account: checkFcmToken fetches a token if needed and passes it to sendPushToken,
 * and deleteFcmToken clears both. Typefaces are loaded once per asset path into a locked cache. dp
 * scales sizes by density, and the selector builders use it for their default radius.
 */
package us.jalrelin.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.annotation.ColorInt
import androidx.core.content.FileProvider

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.util.Hashtable
import java.util.Locale

import kotlin.jvm.JvmStatic

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getSession
import nexus.core.util.FieldKey

import us.jalrelin.app.Constants
import us.jalrelin.app.MainApplication
import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.getInstance

object AndroidUtils {

	const val TYPEFACE_ROBOTO_MEDIUM = "fonts/roboto_medium.ttf"
	/**
	 * Keyed by asset path and guarded by locking on the table itself inside getTypeface.
	 */
	private val typefaceCache = Hashtable<String, Typeface>()

	/**
	 * Scale factor used by dp and dpf2; it stays 1.0 until something assigns it.
	 */
	@JvmStatic
	var density = 1.0f

	@JvmStatic
	var lang: String
		get () {
			// A null preference becomes "en". The loop returns the stored code only if it is
			// supported, so a stored "de" or a device default of "fr" both yield "en".
			var res = Prefs.getStringPref("pref_lang", Locale.getDefault().language) ?: "en"
			supportLanguages.forEach {
				if (it.code == res) return res
			}
			res = "en"
			return res
		}
		set(value) {
			// Stored as given without checking it against supportLanguages; the getter does that
			// filtering on read.
			Prefs.setStringPref("pref_lang", value)
		}

	@JvmStatic
	fun getTypeface (assetPath: String = TYPEFACE_ROBOTO_MEDIUM): Typeface? {
		// The check, the build and the read all run under one lock, so two threads cannot both
		// build the same path.
		synchronized (typefaceCache) {
			if (!typefaceCache.containsKey(assetPath)) {
				try {
					val t: Typeface
					if (Build.VERSION.SDK_INT >= 26) {
						val builder = Typeface.Builder(MainApplication.getInstance().assets, assetPath)
						// Chosen by substring: the default roboto_medium path gets weight 700 on
						// API 26 and later.
						if (assetPath.contains("medium")) {
							builder.setWeight(700)
						}
						if (assetPath.contains("italic")) {
							builder.setItalic(true)
						}
						t = builder.build()
					} else {
						t = Typeface.createFromAsset(MainApplication.getInstance().assets, assetPath)
					}
					typefaceCache[assetPath] = t
				} catch (e: Exception) {
					// Nothing is cached on failure, so this call returns null and the next call
					// tries again.
					Log.e("AU", "Could not get typeface '" + assetPath + "' because " + e.message)
				}
			}
			return typefaceCache[assetPath]
		}
	}

	@JvmStatic
	fun getColorResource(resId: Int): Int {
		return MainApplication.getInstance().resources.getColor(resId)
	}

	@JvmStatic
	fun getDimenResource(resId: Int): Int {
		return MainApplication.getInstance().resources.getDimensionPixelSize(resId)
	}

	@JvmStatic
	fun getDrawableResource(resId: Int): Drawable {
		return MainApplication.getInstance().resources.getDrawable(resId)
	}

	@JvmStatic
	fun getStringResource(resId: Int): String {
		return MainApplication.getInstance().resources.getString(resId)
	}

	@JvmStatic
	fun dp(value: Float): Int {
		// Rounds up. With density 2.75, dp(1f) gives ceil(2.75) = 3 and dp(4f) gives 11.
		return if (value == 0f) {
			0
		} else Math.ceil((density * value).toDouble()).toInt()
	}

	@JvmStatic
	fun dpf2(value: Float): Float {
		// Same scaling as dp, without rounding.
		return if (value == 0f) {
			0.0f
		} else density * value
	}

	@JvmStatic
	fun checkPlayServices (activity: Activity?): Boolean {
		try {
			val instance = GoogleApiAvailability.getInstance()
			// A null activity throws here; the catch turns that into a false result.
			val resultCode = instance.isGooglePlayServicesAvailable(activity!!)
			if (resultCode == ConnectionResult.SUCCESS) {
				return true
			}
			// Starts the resolution flow without waiting for it, so this call still returns false.
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return false
	}

	@JvmStatic
	fun checkFcmToken(force: Boolean = false) {
		val account = NCPCore.getInstance().currentAccount
		if (account != null) {
			val sent = account.getBoolPref(FieldKey.pushSent, false)
			val token = account.getStringPref(FieldKey.pushToken, null)
			if (!sent || force) {
				// With no stored token, Firebase is asked for one asynchronously, and the listener
				// runs after this method has returned.
				if (token.isNullOrEmpty()) {
					FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
						if (task.isSuccessful) {
							val newToken = task.result
							if (newToken != null) {
								// The flag is cleared first; sendPushToken sets it again only when
								// the network is connected.
								account.setBoolPref(FieldKey.pushSent, false)
								sendPushToken(newToken)
							}
						} else {
							Log.d("MainController", "checkFcmToken: onComplete = false")
						}
					}
				} else {
					sendPushToken(token)
				}
			}
		}
	}

	@JvmStatic
	fun sendPushToken(pushToken: String) {
		val account = NCPCore.getInstance().currentAccount
		if (account != null && !TextUtils.isEmpty(pushToken)) {
			// The token is saved even when offline, and pushSent is then left unchanged, so a
			// later checkFcmToken can resend the stored token.
			account.setStringPref(FieldKey.pushToken, pushToken)
			if (NCPCore.getInstance().network.isConnected) {
				account.setBoolPref(FieldKey.pushSent, true)
				// The update request is made on the UI thread, with false and 3 passed as they
				// stand.
				MainApplication.runOnUIThread {
					getSession(NCPCore.getInstance()).requestUpdatePushToken(false, 3, pushToken)
				}
			}
		}
	}

	@JvmStatic
	fun deleteFcmToken() {
		var token: String? = null
		val account = NCPCore.getInstance().currentAccount
		if (account != null) {
			account.setBoolPref(FieldKey.pushSent, false)
			// The old token is read before it is cleared, so the Firebase deletion below runs only
			// if one had been stored; with no account, token stays null.
			token = account.getStringPref(FieldKey.pushToken, "")
			account.setStringPref(FieldKey.pushToken, "")
		}
		if (!TextUtils.isEmpty(token)) {
			FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { task ->
				Log.d(
					"MainController",
					"deleteFcmToken: onComplete = ${task.isSuccessful}"
				)
			}
		}
	}

	@JvmStatic
	fun changeLocale (context: Context, locale: String?): Context {
		// The context comes back untouched unless MainController.localChanged is set.
		if (!MainController.localChanged) return context
		// A null locale falls back to the stored preference, then to the device language. The
		// preference is saved lowercased, but Locale is built from the value as given.
		val curLocale = locale ?: Prefs.getStringPref("pref_lang", Locale.getDefault().language)!!
		Prefs.setStringPref("pref_lang", curLocale.lowercase())
		NCPCore.currentLanguage = curLocale
		val newLocale = Locale(curLocale)
		Locale.setDefault(newLocale)
		// On API 24 and later a new configured context is returned for the caller to use; older
		// versions change the given context's resources in place.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			val config = Configuration(context.resources.configuration)
			Locale.setDefault(newLocale)
			config.setLocale(newLocale)
			context.createConfigurationContext(config)
		} else {
			val resources = context.resources
			val configuration = resources.configuration
			configuration.locale = newLocale
			configuration.setLayoutDirection(newLocale)
			resources.updateConfiguration(configuration, resources.displayMetrics)
			context
		}
	}

	@JvmStatic
	fun restartApp() {
		val packageManager = MainApplication.getInstance().packageManager
		val intent = packageManager.getLaunchIntentForPackage(MainApplication.getInstance().packageName)
		val mainIntent = Intent.makeRestartActivityTask(intent?.component)
		MainApplication.getInstance().startActivity(mainIntent)
		// Kills the process right after launching the fresh task so the app starts over.
		Runtime.getRuntime().exit(0)
	}

	fun getFileUri(file: File): Uri? {
		return try {
			// The authority is the package name plus ".provider". FileProvider throws
			// IllegalArgumentException for files outside its configured paths, which this call
			// maps to null.
			FileProvider.getUriForFile(
				MainApplication.getInstance(),
				Constants.currentApplication.packageName + ".provider",
				file
			)
		} catch (e: IllegalArgumentException) {
			Log.e("File Selector", "The selected file can't be shared: $file")
			null
		}
	}

	/**
	 * Language code as matched against "pref_lang", with its name string and flag drawable.
	 */
	class AppLanguage (val code: String, val nameResId: Int, val iconResId: Int)

	val supportLanguages = arrayOf(
		AppLanguage("en", R.string.lang_en, R.drawable.ic_us_flag),
		AppLanguage("ru", R.string.lang_ru, R.drawable.ic_ru_flag),
		AppLanguage("tg", R.string.lang_tg, R.drawable.ic_tg_flag),
		AppLanguage("uz", R.string.lang_uz, R.drawable.ic_uz_flag)
	)

	fun edtSelector (@ColorInt focusedColor: Int = Theme.getColor("key_primaryColor"),
	                 @ColorInt defaultColor: Int = Theme.getColor("key_greyColor"),
	                               radius: Int = dp(10f)): StateListDrawable {
		var res = StateListDrawable()
		res.setExitFadeDuration(200)
		res.addState(intArrayOf(android.R.attr.state_focused), ViewUtils.getRect(0, radius, focusedColor))
		/**
		 * The catch-all empty state comes last because StateListDrawable uses the first matching
		 * state. Default colors are read from Theme at each call.
		 */
		res.addState(intArrayOf(), ViewUtils.getRect(0, radius, defaultColor))
		return res
	}

	fun btnSelector (@ColorInt focusedColor: Int = Theme.getColor("key_primaryColor"),
	                 @ColorInt defaultColor: Int = Theme.getColor("key_primaryColor"),
	                               radius: Int = dp(10f)): StateListDrawable {
		return StateListDrawable().also {
			// Pressed and selected share focusedColor. With the default arguments both colors are
			// the primary color, so no state change is visible.
			it.addState(intArrayOf(android.R.attr.state_pressed), ViewUtils.getRect(focusedColor, radius))
			it.addState(intArrayOf(android.R.attr.state_selected), ViewUtils.getRect(focusedColor, radius))
			it.addState(intArrayOf(), ViewUtils.getRect(defaultColor, radius))
		}
	}

}
