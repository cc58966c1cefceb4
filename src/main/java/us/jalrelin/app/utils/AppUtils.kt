package us.jalrelin.app.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.Typeface
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nexus.appui.utils.ViewUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.file
import nexus.core.methods.publicmethods.PublicMessage
import nexus.passport.methods.PassportManager.ApplicationStatus

import us.jalrelin.app.BuildConfig
import us.jalrelin.app.Constants
import us.jalrelin.app.MainApplication
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity

/**
 * UI and device helpers shared by the app's screens.
 */
object AppUtils {

    private var font: Typeface? = null

    /**
     * Shows the "not connected" dialog as a side effect when the core has no connection.
     */
    @JvmStatic
    fun isCoreConnected(activity: Activity): Boolean {
        if (NCPCore.instance.network.isConnected) {
            return true
        }
        ViewUtils.showErrorDialog(activity, activity.getString(R.string.error), activity.getString(R.string.not_connect_server), false)
        return false
    }

    /**
     * The app's text font, loaded once; the system default stands in when it cannot be loaded.
     */
    @JvmStatic
    fun getFont(): Typeface {
        if (font == null) {
            font = try {
                ResourcesCompat.getFont(MainApplication.instance, R.font.futura)
            } catch (e: Exception) {
                null
            } ?: Typeface.DEFAULT
        }
        return font!!
    }

    @JvmStatic
    fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun toast(context: Context, stringId: Int) {
        toast(context, context.getString(stringId))
    }

    /**
     * Rebuilds the activity so a new theme or language applies. Settings screens are restarted
     * with a cross-fade; other activities are recreated in place.
     */
    @JvmStatic
    fun recreate(activity: Activity, fade: Boolean) {
        if (fade) {
            val intent = activity.intent
            activity.finish()
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            activity.startActivity(intent)
        } else {
            activity.recreate()
        }
    }

    @JvmStatic
    fun getInputLytStatList(): ColorStateList = ViewUtils.inputLytStatList

    /**
     * Starts the main screen in a fresh task, so every screen is rebuilt for the current account.
     */
    @JvmStatic
    fun restartApp(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /**
     * True for files inside the app's own data directory and for the app's own file provider, which
     * must not be shared out of the app.
     */
    @JvmStatic
    fun isInternalUri(uri: Uri): Boolean {
        if (uri.authority == MainApplication.instance.packageName + ".provider") return true
        val path = (if ("file" == uri.scheme) uri.path else null) ?: return false
        return try {
            val dataDir = File(MainApplication.instance.applicationInfo.dataDir).canonicalPath
            File(path).canonicalPath.startsWith(dataDir)
        } catch (e: Exception) {
            true
        }
    }

    @JvmStatic
    fun getPath(uri: Uri): String? = ChatUiUtils.getPath(uri)

    /**
     * A new time-stamped file in the images directory, for the camera to write to.
     */
    @JvmStatic
    fun generatePicturePath(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(NCPCore.instance.file.getDir(FileController.FileType.IMAGES), "IMG_$timeStamp.jpg")
    }

    /**
     * Values are fractions of the parent's size; the view stays at the end position.
     */
    @JvmStatic
    fun getTranslateAnimation(
        duration: Int, fromX: Float, toX: Float, fromY: Float, toY: Float,
        listener: Animation.AnimationListener?
    ): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
            Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY
        )
        animation.duration = duration.toLong()
        animation.fillAfter = true
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(listener)
        return animation
    }

    /**
     * Each repeat plays the fade backwards, so one repeat fades out and back in.
     */
    @JvmStatic
    fun getAlphaAnimation(
        duration: Int, repeatCount: Int, from: Float, to: Float,
        listener: Animation.AnimationListener?
    ): Animation {
        val animation = AlphaAnimation(from, to)
        animation.duration = duration.toLong()
        animation.repeatCount = repeatCount
        animation.repeatMode = Animation.REVERSE
        animation.setAnimationListener(listener)
        return animation
    }

    @JvmStatic
    fun getAnimationSet(animations: Array<Animation>, listener: Animation.AnimationListener?): Animation {
        val set = AnimationSet(false)
        animations.forEach { set.addAnimation(it) }
        set.fillAfter = true
        set.setAnimationListener(listener)
        return set
    }

    @JvmStatic
    fun openPlayMarket(activity: Activity) {
        val packageName = Constants.currentApplication.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Asks once, on the tenth counted launch, whether the user wants to rate the app.
     */
    @JvmStatic
    fun showRateApp(activity: Activity) {
        if (Prefs.getIntPref(Prefs.KEY_APP_OPEN_COUNT, 0) != 10) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_this_app)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                openPlayMarket(activity)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * At least 8 characters, with at least one letter and one digit.
     */
    @JvmStatic
    fun isValidPassword(password: String): Boolean {
        return password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }
    }

    @JvmStatic
    fun isTablet(): Boolean = MainApplication.instance.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isSalom(): Boolean = Constants.currentApplication.appName == "Salom"

    @JvmStatic
    fun getAppStatusText(status: ApplicationStatus?): String {
        val res = when (status) {
            ApplicationStatus.APPROVED, ApplicationStatus.APPROVED_NEED_REVIEW -> R.string.approved
            ApplicationStatus.PENDING, ApplicationStatus.AMENDING, ApplicationStatus.PENDING_AMEND -> R.string.pending
            ApplicationStatus.REQUEST_MORE_DOCUMENTS -> R.string.request_more_docs
            ApplicationStatus.REJECTED -> R.string.rejected
            ApplicationStatus.ELIGIBLE -> R.string.eligable
            else -> R.string.not_verified
        }
        return MainApplication.instance.getString(res)
    }

    /**
     * True when a fingerprint or other strong biometric is enrolled and can be used.
     */
    @JvmStatic
    fun bioAvailable(context: Context): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            } else {
                val manager = context.getSystemService(FingerprintManager::class.java)
                manager != null && manager.isHardwareDetected && manager.hasEnrolledFingerprints()
            }
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getDisplaySize(context: Context): Point = ViewUtils.displaySize(context)

    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float = ViewUtils.convertDpToPixel(dp, context)

    @JvmStatic
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        return if (model.startsWith(manufacturer, true)) model else "$manufacturer $model"
    }

    @JvmStatic
    fun getAndroidId(): String {
        return Settings.Secure.getString(MainApplication.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    @JvmStatic
    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    /**
     * Reads the vCards shared in EXTRA_STREAM. Each card with a phone number becomes one contact;
     * the name comes from its N field, or from FN when N is missing.
     */
    @JvmStatic
    fun getContact(intent: Intent): List<PublicMessage.MessageMedia.MediaContact> {
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return emptyList()
        val contacts = ArrayList<PublicMessage.MessageMedia.MediaContact>()
        val text = MainApplication.instance.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
        var phone: String? = null
        var firstName: String? = null
        var lastName: String? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            val key = line.substringBefore(':').substringBefore(';').uppercase()
            val value = line.substringAfter(':', "")
            when (key) {
                "BEGIN" -> { phone = null; firstName = null; lastName = null }
                "N" -> value.split(';').let {
                    lastName = it.getOrNull(0)?.takeIf { s -> s.isNotEmpty() }
                    firstName = it.getOrNull(1)?.takeIf { s -> s.isNotEmpty() }
                }
                "FN" -> if (firstName == null && lastName == null) firstName = value
                "TEL" -> if (phone == null) phone = value.filter { it.isDigit() || it == '+' }
                "END" -> phone?.takeIf { it.isNotEmpty() }?.let {
                    contacts.add(PublicMessage.MessageMedia.MediaContact(it, firstName = firstName, lastName = lastName))
                }
            }
        }
        return contacts
    }
}
