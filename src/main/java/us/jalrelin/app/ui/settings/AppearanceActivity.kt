/*
 * Builds the appearance settings screen in code: a message text size card, a chat background card
 * and a theme card, stacked in a vertical LinearLayout inside a ScrollView. The size slider maps
 * 12 to 26 sp onto progress 0 to 100 and shows the size live on a sample line. When the drag ends
 * it saves the size to the current account, then regenerates chat message sizes and view caches.
 * Background rows start other activities to pick a wallpaper, a fill color or a gallery photo; the
 * color and photo results come back through onActivityResult, matched by request code. Theme rows
 * switch the theme, save it in Prefs and recreate the activity.
 */
package us.jalrelin.app.ui.settings

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView

import nexus.appui.Themes
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chatui.chatBackground
import nexus.chatui.chatBackgroundColor
import nexus.chatui.msgTextSize
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.util.FieldKey

import us.jalrelin.app.MainApplication
import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.bottomsheets.ChatBgDialog
import us.jalrelin.app.ui.widgets.rows.RowNameWithCheck
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

/**
 * The request codes here are shared between the click handlers and the result callbacks. Those
 * callbacks rely on onCreate having built the views, exampleTv above all.
 */
class AppearanceActivity : BaseActivity() {

    /**
     * Assigned near the end of onCreate, after the slider listener that writes to it is
     * registered, so that listener must not fire before then.
     */
    private lateinit var exampleTv: TextView
    val TAG: String = AppearanceActivity::class.java.simpleName
    /**
     * GALLERY_REQ is the request code for PhotosActivity and is matched in onActivityResult;
     * STORAGE_REQ goes to the permission checks and is matched in onRequestPermissionsResult.
     */
    private val GALLERY_REQ = 888
    private val STORAGE_REQ = 992
    private val activity: Activity = this

    /**
     * Size bounds in sp; difference (14) is the span spread across the slider's 0 to 100 progress.
     */
    private val minSize = 12
    private val maxSize = 26
    private val difference = maxSize - minSize

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val typeface = AppUtils.getFont()
        val p20 = AndroidUtils.dp(20f)
        val p10 = AndroidUtils.dp(10f)
        val p5 = AndroidUtils.dp(5f)

        // Used when there is no current account or no stored value, and as the target of the reset
        // link.
        val defValue = 16
        val account = NCPCore.getInstance().currentAccount
        // With no current account the size falls back to 16, and every later write through
        // currentAccount?. quietly does nothing.
        val currentSize = account?.getIntPref(FieldKey.msgTextSize, defValue) ?: defValue

        val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView, ViewUtils.frameMatchMatch())

        setActivityTitle(getString(R.string.appearance), true)

        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.linearMatchMatch())
        mainLinear.setPadding(0, p10, 0, 0)
        mainLinear.orientation = LinearLayout.VERTICAL


        val sizeCard = CardView(this)
        // This one LayoutParams object is reused for the chat background card below, so changing
        // its margins moves both cards.
        val cardLp = ViewUtils.linearMatchWrap()
        cardLp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)
        mainLinear.addView(sizeCard, cardLp)
        sizeCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        sizeCard.radius = ViewUtils.getCardRadius()
        sizeCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val sizeLinear = LinearLayout(this)
        sizeCard.addView(sizeLinear, ViewUtils.cardMatchWrap())
        sizeLinear.orientation = LinearLayout.VERTICAL
        sizeLinear.setPadding(p10, 0, p10, 0)

        val sizeTv = TextView(this)
        sizeLinear.addView(sizeTv, ViewUtils.linearMatchWrap())
        sizeTv.typeface = typeface
        sizeTv.setText(R.string.msg_text_size)
        sizeTv.setTextColor(theme.getColor("key_primaryColor"))
        sizeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        sizeTv.setPadding(p10, AndroidUtils.dp(5f), p10, 0)

        val seekLyt = FrameLayout(this)
        sizeLinear.addView(seekLyt, ViewUtils.linearMatchWrap())

        // Integer division truncates, for example 16 gives 400 / 14 = 28 and 20 gives 800 / 14 =
        // 57. The rounded inverse in onProgressChanged turns 28 back into 16 and 57 back into 20,
        // so stored sizes survive the round trip.
        val progress: Int = if (currentSize == minSize) 0 else (((currentSize - minSize) * 100)) / (difference)

        val minTv = TextView(this)
        seekLyt.addView(minTv, ViewUtils.frameWrapWrap(Gravity.CENTER_VERTICAL))
        minTv.typeface = typeface
        minTv.text = "A"
        minTv.setTextColor(theme.getColor("key_rowTextBlack"))
        minTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize.toFloat())
        minTv.setPadding(p10, 0, 0, 0)

        val seekTextSize = AppCompatSeekBar(this)
        seekTextSize.progressDrawable.setColorFilter(theme.getColor("key_primaryColor"), PorterDuff.Mode.SRC_IN)
        seekTextSize.thumb.setColorFilter(theme.getColor("key_primaryColor"), PorterDuff.Mode.SRC_IN)
        // Progress is set before the listener is attached. Setting it now therefore fires no
        // onProgressChanged, which would touch exampleTv before it is created.
        seekTextSize.progress = progress
        val sLp = ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL)
        sLp.marginStart = AndroidUtils.dp(25f)
        sLp.marginEnd = AndroidUtils.dp(25f)
        seekLyt.addView(seekTextSize, sLp)

        seekTextSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Starts at the stored size, so a touch that ends without moving the thumb saves the
            // same value back.
            var newSize: Int = currentSize

            override fun onProgressChanged(seekBar: SeekBar, newPosition: Int, b: Boolean) {
                // Inverse of the mapping at 106, rounded to the nearest whole sp. For example,
                // progress 50 gives 12 + 750 / 100 = 19, and progress 100 gives 26.
                newSize = minSize + (if (newPosition == 0) 0 else (difference * newPosition + 50) / 100)
                exampleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // Saves only when the finger lifts, not on every step. Message size and view cache
            // regeneration is posted with a delay argument of 500.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                NCPCore.getInstance().currentAccount?.setIntPref(FieldKey.msgTextSize, newSize)
                MainApplication.runOnUIThread({
                    ChatUiUtils.generateMsgSizes()
                    ChatUiUtils.generateMsgViewCache(true)
                }, 500)
            }
        })

        val maxTv = TextView(this)
        seekLyt.addView(maxTv, ViewUtils.frameWrapWrap(Gravity.END))
        maxTv.typeface = typeface
        maxTv.text = "A"
        maxTv.setTextColor(theme.getColor("key_rowTextBlack"))
        maxTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize.toFloat())
        maxTv.setPadding(0, 0, p10, 0)

        exampleTv = TextView(this)
        sizeLinear.addView(exampleTv, ViewUtils.linearMatchWrap())
        exampleTv.typeface = typeface
        exampleTv.setText(R.string.text_example)
        exampleTv.setTextColor(theme.getColor("key_rowTextBlack"))
        // Starts at the stored size; after this only the slider listener and the reset link
        // (through the slider) change it.
        exampleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSize.toFloat())
        exampleTv.setPadding(p10, p5, p10, p5)

        val resetTv = TextView(this)
        val resLp = ViewUtils.linearWrapWrap()
        resLp.gravity = Gravity.END
        sizeLinear.addView(resetTv, resLp)
        // resLp is the object already attached to resetTv, so setting margins on it after addView
        // still takes effect.
        resLp.setMargins(0, p5, p10, p5)
        resetTv.typeface = typeface
        resetTv.setText(R.string.reset)
        resetTv.setBackgroundResource(ViewUtils.selectableResId(this))
        resetTv.isClickable = true
        resetTv.isFocusable = true
        resetTv.setTextColor(theme.getColor("key_primaryColor"))
        resetTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val p = AndroidUtils.dp(2f)
        resetTv.setPadding(p, 0, p, p)
        resetTv.setOnClickListener {
            // For the default 16 this is 28. Setting progress fires onProgressChanged, which
            // resizes the preview to 16 and sets newSize to 16. The animated setProgress overload
            // exists only from API 24 (N), hence the version check.
            val defaultProgress = (((defValue - minSize) * 100)) / difference
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) seekTextSize.setProgress(defaultProgress, true)
            else seekTextSize.progress = defaultProgress
            // Writes defValue directly and does not wait for a drag to end, then posts the same
            // regeneration as onStopTrackingTouch.
            NCPCore.getInstance().currentAccount?.setIntPref(FieldKey.msgTextSize, defValue)
            MainApplication.runOnUIThread({
                ChatUiUtils.generateMsgSizes()
                ChatUiUtils.generateMsgViewCache(true)
            }, 500)
        }


        //choose chat background
        val chatBgCard = CardView(this)
        mainLinear.addView(chatBgCard, cardLp)
        chatBgCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        chatBgCard.radius = ViewUtils.getCardRadius()
        chatBgCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val chatLinear = LinearLayout(this)
        chatBgCard.addView(chatLinear, ViewUtils.cardMatchWrap())
        chatLinear.orientation = LinearLayout.VERTICAL

        val chatBgTv = TextView(this)
        chatLinear.addView(chatBgTv, ViewUtils.linearMatchWrap())
        chatBgTv.typeface = typeface
        chatBgTv.setText(R.string.chat_background)
        chatBgTv.setTextColor(theme.getColor("key_primaryColor"))
        chatBgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        chatBgTv.setPadding(p20, AndroidUtils.dp(5f), p20, 0)

        val rowWallpapers = RowProfileItem(this)
        rowWallpapers.setName(R.string.wallpaper_lib)
        rowWallpapers.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowWallpapers.image.setImageResource(R.drawable.ic_wallpapers)
        rowWallpapers.image.visibility = View.GONE
        chatLinear.addView(rowWallpapers, ViewUtils.linearMatchWrap())
        rowWallpapers.setOnClickListener { SelectWallpaperActivity.getInstance(activity) }

        val payDv = View(this)
        // One pixel high, full width, inset on the start side; the same params object serves all
        // three dividers in this card.
        val dividerLp = LinearLayout.LayoutParams(-1, 1)
        dividerLp.setMargins(p20, 0, 0, 0)
        chatLinear.addView(payDv, dividerLp)
        payDv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val rowColor = RowProfileItem(this)
        rowColor.setName(R.string.fill_color)
        rowColor.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowColor.image.setImageResource(R.drawable.ic_colors)
        rowColor.image.visibility = View.GONE
        chatLinear.addView(rowColor, ViewUtils.linearMatchWrap())
        // 505 is the request code that onActivityResult matches for the chosen color.
        rowColor.setOnClickListener { SelectColorActivity.getInstance(activity, 505) }

        val wallDv = View(this)
        chatLinear.addView(wallDv, dividerLp)
        wallDv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val rowGallery = RowProfileItem(this)
        rowGallery.setName(R.string.select_from_gallery)
        rowGallery.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowGallery.image.setImageResource(R.drawable.ic_gallery)
        rowGallery.image.visibility = View.GONE
        chatLinear.addView(rowGallery, ViewUtils.linearMatchWrap())
        rowGallery.setOnClickListener {
            // Both checks must pass before the photo picker opens here. Otherwise
            // onRequestPermissionsResult opens it once both permissions are held.
            if (AppPermissionUtils.checkGalleryPermission(activity, STORAGE_REQ) &&
                    AppPermissionUtils.checkWriteExternalStorage(activity, STORAGE_REQ)) {
                PhotosActivity.getInstance(activity, 2, false, GALLERY_REQ)
            }
        }

        val wallDv1 = View(this)
        chatLinear.addView(wallDv1, dividerLp)
        wallDv1.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val rowReset = RowProfileItem(this)
        rowReset.setName(getString(R.string.reset_bg_settings))
        rowReset.nameTv.setTextColor(AndroidUtils.getColorResource(R.color.red_color))
        rowReset.image.visibility = View.GONE
        chatLinear.addView(rowReset, ViewUtils.linearMatchWrap())
        rowReset.setOnClickListener {
            // Reloads the wallpaper, then clears the stored image path to an empty string and the
            // fill color to 0, then confirms with a toast.
            ChatImageUtils.loadWallpaper(true)
            NCPCore.getInstance().currentAccount?.setStringPref(FieldKey.chatBackground, "")
            NCPCore.getInstance().currentAccount?.setIntPref(FieldKey.chatBackgroundColor, 0)
            AppUtils.toast(activity, getString(R.string.chat_bg_is_default))
        }


        //app Theme
        val themeCard = CardView(this)
        val ctlp = ViewUtils.linearMatchWrap()
        ctlp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)
        mainLinear.addView(themeCard, ctlp)
        themeCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        themeCard.radius = ViewUtils.getCardRadius()
        themeCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val themeLinear = LinearLayout(this)
        themeCard.addView(themeLinear, ViewUtils.cardMatchWrap())
        themeLinear.orientation = LinearLayout.VERTICAL

        val themeTv = TextView(this)
        themeLinear.addView(themeTv, ViewUtils.linearMatchWrap())
        themeTv.typeface = typeface
        themeTv.setText(R.string.theme)
        themeTv.setTextColor(theme.getColor("key_primaryColor"))
        themeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        themeTv.setPadding(p20, AndroidUtils.dp(5f), p20, 0)

        val themesLyt = LinearLayout(this)
        themesLyt.orientation = LinearLayout.VERTICAL
        themeLinear.addView(themesLyt)

        val dvLp = ViewUtils.linearParams(-1, 1, 0f)
        dvLp.setMargins(p20, 0, 0, 0)

        //check for pie version for system theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val themeLine = RowNameWithCheck(this)
            themesLyt.addView(themeLine, ViewUtils.linearMatchWrap())
            themeLine.tvName.setText(R.string.system_default)
            themeLine.check.visibility = if (theme.currentTheme() == Themes.System) View.VISIBLE else View.GONE
            themeLine.setOnClickListener {
                if (theme.currentTheme() != Themes.System) {
                    theme.setAppTheme(Themes.System)
                    Prefs.setTheme(Themes.System)
                    // Both flags are set before recreating, followed by a forced rebuild of the
                    // message view cache.
                    MainController.reCreate = true
                    settingRecreated = false
                    AppUtils.recreate(this, true)
                    ChatUiUtils.generateMsgViewCache(true)
                }
            }

            val dv = View(this)
            themesLyt.addView(dv, dvLp)
            dv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        }

        // i counts rows so that a divider goes only between rows. With three themes, dividers
        // follow the first and second but not the last.
        var i = 0
        for (appTheme in theme.getAppThemes()) {
            i++
            val themeLine = RowNameWithCheck(this)
            themesLyt.addView(themeLine, ViewUtils.linearMatchWrap())
            themeLine.tvName.setText(appTheme.getName())
            themeLine.setOnClickListener {
                // An entry whose theme reports System does not switch directly. It opens a color
                // picker seeded with the saved custom color (white if none is saved), then stores
                // the picked color and sets the theme to Custom before recreating.
                if (appTheme.getTheme() == Themes.System) {
                    val defColor = Prefs.getIntPref("pref_custom_theme", Color.WHITE)
                    ViewUtils.showColorPicker(activity, defColor) { color ->
                        MainController.reCreate = true
                        settingRecreated = false
                        Prefs.setTheme(Themes.Custom)
                        Prefs.setIntPref("pref_custom_theme", color)
                        AppUtils.recreate(this, true)
                    }
                } else if (appTheme.getTheme() != theme.currentTheme()) {
                    MainController.reCreate = true
                    settingRecreated = false
                    theme.setAppTheme(appTheme.getTheme())
                    Prefs.setTheme(appTheme.getTheme())
                    AppUtils.recreate(this, true)
                    ChatUiUtils.generateMsgViewCache(true)
                }
            }
            // Only the row matching the current theme shows its check mark.
            themeLine.check.visibility = if (appTheme.getTheme() == theme.currentTheme()) View.VISIBLE else View.GONE
            if (i < theme.getAppThemes().size) {
                val dv = View(this)
                themesLyt.addView(dv, dvLp)
                dv.setBackgroundColor(theme.getColor("key_dividerGrey"))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens the same picker as the gallery row, only when both permissions are now held;
        // otherwise the screen stays as it is.
        if (requestCode == STORAGE_REQ) {
            if (AppPermissionUtils.hasGalleryPermission(this) && AppPermissionUtils.hasWriteExternalStorage(this)) {
                PhotosActivity.getInstance(activity, 2, false, GALLERY_REQ)
            }
        }
    }

    companion object {
        @JvmField
        var settingRecreated = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_COLOR defaults to 0, which equals Color.TRANSPARENT, so a missing extra and a
        // transparent pick are both ignored. Any other color clears the stored image path, stores
        // the color and reloads the wallpaper.
        if (resultCode == RESULT_OK && requestCode == 505) {
            val selectedColor = data!!.getIntExtra("RESULT_COLOR", 0)
            if (selectedColor != Color.TRANSPARENT) {
                NCPCore.getInstance().currentAccount?.setStringPref(FieldKey.chatBackground, "")
                NCPCore.getInstance().currentAccount?.setIntPref(FieldKey.chatBackgroundColor, selectedColor)
                ChatImageUtils.loadWallpaper(true)
            }
        } else if (resultCode == RESULT_OK && requestCode == GALLERY_REQ) {
            //gallery result
            if (data != null) {
                // Only the first selected path is previewed; a null or empty list leaves things
                // unchanged.
                val listSelected = data.getStringArrayListExtra("RETRUN_EXTRA_NAME")
                if (listSelected != null && listSelected.size > 0) {
                    ChatBgDialog.getInstance(this).preview(listSelected[0], null)
                }
            }
        }
    }

    override fun onStop() {
        // Runs on every stop, including when one of the picker activities started here covers this
        // screen, and before super.onStop.
        ChatImageUtils.loadWallpaper(true)
        super.onStop()
    }

}
