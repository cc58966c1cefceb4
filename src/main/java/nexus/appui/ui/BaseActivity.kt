/*
 * Provides a base activity that themes itself and records an "open" navigation entry for the
 * subclass's simple class name. onCreate picks a style from haveActionBar and applies it, then
 * builds a non-cancelable progress dialog, colours the system bars and the recents entry, and
 * finally adds the navigation entry. The order matters because applyTheme does nothing until
 * styleId is set. The base context is wrapped with the delegate's locale. Titles are tinted
 * through an HTML font tag. Starting or finishing an activity plays slide animations, and
 * onDestroy dismisses both dialogs.
 */
package nexus.appui.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import java.util.Locale

import nexus.appui.AppUIController
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.AppNavigation

/**
 * haveActionBar is passed to theme.getStyleId in onCreate, so subclasses choose the style variant
 * through this constructor argument.
 */
open class BaseActivity constructor(@JvmField var haveActionBar : Boolean = true) : AppCompatActivity(),
        AppNotificationCenter.AppNotificationCenterDelegate {

    @JvmField val theme : Theme = Theme
    /**
     * This stays null until onCreate, and applyTheme is a no-op while it is null.
     */
    private var styleId : Int? = null
    @JvmField var typeface : Typeface = theme.font_2
    @JvmField var dialog : AlertDialog? = null
    /**
     * The JVM getter is renamed so it does not clash with the explicit getProgressDialog() below.
     * The field is lateinit, so reading it before onCreate assigns it throws.
     */
    @get:JvmName("progressDialog")
    lateinit var progressDialog : AlertDialog

    fun getProgressDialog(): AlertDialog = progressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before applyTheme, which reads styleId.
        styleId = theme.getStyleId(this, haveActionBar)

        applyTheme()

        progressDialog = ViewUtils.getProgressDialog(this)
        // A non-cancelable dialog cannot be closed by the back key or an outside touch, only by
        // code.
        progressDialog.setCancelable(false)

        // A failure in the colour or window calls is only printed, so onCreate still reaches the
        // navigation entry.
        try {
            window.statusBarColor = theme.getColor("key_statusBar")
            window.navigationBarColor = theme.getColor("key_whiteBackground")

            // The recents entry gets the label "App", no icon, and the action bar colour.
            val taskDescription = ActivityManager.TaskDescription("App", null, theme.getColor("key_actionBar"))
            setTaskDescription(taskDescription)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        AppNavigation.add(
                SetAppNavigation.Navigation(NCPCore.applicationName, pageName = javaClass.simpleName, pageAction = "open",
                        createdAt = System.currentTimeMillis())
        )
    }

    /**
     * The default colour is looked up on every call, so it follows the current theme value.
     */
    fun setBackButtonColor(color: Int = theme.getColor("key_actionBarText")) {
        try {
            val backArrowDrawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_back)
            backArrowDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            supportActionBar?.setHomeAsUpIndicator(backArrowDrawable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun applyTheme(){
        try {
            styleId?.apply {
                // force = true lets the style's attributes overwrite values the activity theme
                // already sets.
                getTheme().applyStyle(this, true)
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    fun setActivityTitle(title : String, show_up : Boolean){

        supportActionBar?.apply {

            setBackgroundDrawable(ColorDrawable(theme.getColor("key_actionBar")))

            // The colour is written as #RRGGBB hex of the ARGB int, e.g. opaque white
            // 0xFFFFFFFF becomes #FFFFFF.
            val customTitle = String.format(Locale.getDefault(), "<font color='#%06X'>%s</font>",
                    theme.getColor("key_actionBarText") and 0xFFFFFF, title)

            // The one-argument Html.fromHtml is deprecated, and the warning is silenced here.
            @Suppress("DEPRECATION")
            setTitle(Html.fromHtml(customTitle))

            // When show_up is false the up arrow is hidden and disabled. When it is true it is
            // shown, enabled and tinted.
            if (!show_up){
                setDisplayHomeAsUpEnabled(false)
                setHomeButtonEnabled(false)
            } else {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                setBackButtonColor()
            }
        }
    }

    fun setActivitySubTitle(subTitle : String){
        supportActionBar?.apply {
            // This uses the same #RRGGBB font-tag formatting as the title, but leaves the action
            // bar background unchanged.
            val customTitle = String.format(Locale.getDefault(), "<font color='#%06X'>%s</font>",
                    theme.getColor("key_actionBarText") and 0xFFFFFF, subTitle)
            @Suppress("DEPRECATION")
            setSubtitle(Html.fromHtml(customTitle))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up button acts like back, and the result still comes from the superclass.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale comes from the optional AppUIController delegate, so it may be null when no
        // delegate is set.
        super.attachBaseContext(ViewUtils.changeLocale(newBase, AppUIController.delegate?.getLocale()))
    }

    override fun finish() {
        super.finish()
        // overridePendingTransition takes effect only when called right after finish or
        // startActivity, hence the order in these overrides.
        overridePendingTransitionExit()
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransitionEnter()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        overridePendingTransitionEnter()
    }

    private fun overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }

    private fun overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right)
    }


    /**
     * This empty default lets subclasses override only when they handle notifications.
     */
    override fun receivedNotification(id: Int, vararg args: Any?) {

    }

    override fun onDestroy() {
        if (dialog != null){
            // The dialog is dismissed only if it is showing.
            if (dialog!!.isShowing) dialog!!.dismiss()
        }

        // The guard covers destruction before onCreate assigned the progress dialog.
        if (this::progressDialog.isInitialized) progressDialog.dismiss()

        super.onDestroy()
    }

    companion object{
        init {
            // This runs once when the class loads, before any instance exists, and lets vector
            // drawables be used from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
