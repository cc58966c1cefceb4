/*
 * Holds the app's colour palettes and theme choice, and turns a chosen Themes value into colours,
 * Android style ids, status-bar appearance and dp-to-pixel sizes. Three inherited maps, one per
 * palette, are filled from the string keys below by fillDefault, fillDark and fillBlue, once when
 * the object is created and again whenever init runs with new primary colours. Colour lookups
 * first resolve the chosen theme, mapping System to Dark or Light from the night bits of the
 * stored uiMode, then read the matching map. Until init is called with a Context, density is 1,
 * the font is Typeface.DEFAULT and uiMode keeps its initial value.
 */
package nexus.appui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.Typeface.DEFAULT
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import kotlin.jvm.JvmStatic
import kotlin.math.ceil
import kotlin.math.floor
import nexus.appui.Themes.Blue
import nexus.appui.Themes.Dark
import nexus.appui.Themes.Light
import nexus.appui.Themes.System

object Theme : ThemeImpl() {
    // color keys
    const val key_actionBar = "key_actionBar"
    const val key_actionBarText = "key_actionBarText"
    const val key_activeCall = "key_activeCall"
    const val key_badgeDefault = "key_badgeDefault"
    const val key_badgeSelect = "key_badgeSelect"
    const val key_blockView = "key_blockView"
    const val key_callIncBg = "key_callIncBg"
    const val key_callOutBg = "key_callOutBg"
    const val key_colorPrimaryLight = "key_colorPrimaryLight"
    const val key_dialogHead = "key_DialogHead"
    const val key_dividerGrey = "key_dividerGrey"
    const val key_emojiBackground = "key_emojiBackground"
    const val key_emojiIcons = "key_emojiIcons"
    const val key_emptyView = "key_emptyView"
    const val key_greyColor = "key_greyColor"
    const val key_greyHardColor = "key_greyHardColor"
    const val key_handleFastScroll = "key_handleFastScroll"
    const val key_inCallDialPadBg = "key_inCallDialPadBg"
    const val key_incBubbleEnd = "key_incBubbleEnd"
    const val key_incBubbleStart = "key_incBubbleStart"
    const val key_incMsgInfo = "key_incMsgInfo"
    const val key_incMsgReply = "key_incMsgReply"
    const val key_incMsgText = "key_incMsgText"
    const val key_lightGrey = "key_lightGrey"
    const val key_mainBackground = "key_mainBackground"
    const val key_mentionInc = "key_mentionInc"
    const val key_mentionOut = "key_mentionOut"
    const val key_messageStatusIcon = "key_messageStatusIcon"
    const val key_msgSeenStatus = "key_msgSeenStatus"
    const val key_outBubbleEnd = "key_outMsgEnd"
    const val key_outBubbleStart = "key_outMsgStart"
    const val key_outMsgInfo = "key_outMsgInfo"
    const val key_outMsgReply = "key_outMsgReply"
    const val key_outMsgText = "key_outMsgText"
    const val key_primaryColor = "key_primaryColor"
    const val key_profileBg = "key_profile"
    const val key_progressInc = "key_progressInc"
    const val key_progressOut = "key_progressOut"
    const val key_reactionBgInc = "key_ReactionBgInc"
    const val key_reactionBgOut = "key_ReactionBgOut"
    const val key_reactionEmoji = "key_ReactionEmoji"
    const val key_reactionLine = "key_ReactionLine"
    const val key_recordTime = "key_recordTime"
    const val key_rowTextBlack = "key_rowTextBlack"
    const val key_selectContactPanel = "key_selectContactPanel"
    const val key_statusBar = "key_statusBar"
    const val key_statusBg = "key_statusBg"
    const val key_tabCounter = "key_tabCounter"
    const val key_tabCounterText = "key_tabCounterText"
    const val key_textContent = "key_textContentColor"
    const val key_textSecondary = "key_textSecondaryColor"
    const val key_whiteBackground = "key_whiteBackground"
    const val key_whiteColor = "key_whiteColor"

    // text size
    const val normalText = 16f
  const val secondaryText = 14f
    const val smallText = 12f
    const val titleText = 18f
    /**
     * Holds a copy of Configuration.uiMode, of which only the UI_MODE_NIGHT_MASK bits are read, by
     * getColor and showingTheme; in this object only init reassigns it, so a later night-mode
     * change is seen only after init runs again.
     */
    var uiMode = 16
    @JvmField
    var appTheme: Themes = Themes.System
    /**
     * Exposed as a plain field for Java callers, while Kotlin code reads it through font; init
     * replaces it.
     */
    @JvmField
    var font_2: Typeface = DEFAULT
    val font: Typeface
        get() = font_2
    /**
     * Read only by fillDefault as the light palette's primary colour, so a new value shows up only
     * after the maps are refilled, which init does right after assigning it.
     */
    private var primaryColor = -12090373
    /**
     * Read only by fillDark; like primaryColor it needs a refill of the maps before lookups see a
     * change.
     */
    private var primaryColorDark = -13590360

    init {
        // Fills the maps as soon as the object is first used, so getColor returns palette entries
        // even before init is called.
        fillColors()
    }

    /**
     * Evaluates showingTheme, so a System choice counts as dark only when the stored uiMode has
     * the night flag set.
     */
    override fun isDark(): Boolean = showingTheme() == Dark || showingTheme() == Blue

    val isDark: Boolean
        /**
         * Renamed on the JVM because the default getter name isDark would clash with the isDark()
         * function above.
         */
        @JvmName("isDarkTheme") get() = isDark()

    /**
     * Theme that getColor last resolved; null means it must be taken from appTheme again, and
     * setAppTheme, init and currentTheme all reset or overwrite it.
     */
    private var activeTheme: Themes? = null
    /**
     * Screen density scale copied from DisplayMetrics by init and used by every dp conversion
     * below; it stays 1 until init runs.
     */
    @JvmField
    var density = 1f
    /**
     * Builds a new list on each call with Light, Dark and Blue in that order; System is not
     * offered as an entry.
     */
    override fun getAppThemes(): ArrayList<AppTheme> {
        val arrayList = ArrayList<AppTheme>()
        arrayList.add(AppTheme(Light, R.string.light))
        arrayList.add(AppTheme(Dark, R.string.dark))
        arrayList.add(AppTheme(Blue, R.string.dark_blue))

        return arrayList
    }

    /**
     * Lets Java callers reach the singleton through a static method.
     */
    @JvmStatic
    fun getInstance(): Theme = this

    @JvmStatic
    fun getDensity(): Float = density

    /**
     * Clearing activeTheme makes the next getColor resolve the new choice; the colour maps
     * themselves stay as they are.
     */
    @JvmStatic
    fun setAppTheme(theme: Themes) {
        appTheme = theme
        activeTheme = null
    }

    /**
     * Both primary colours must be stored before fillColors runs, because the fill methods copy
     * them into the maps at that moment and later lookups never read the fields.
     */
    @JvmStatic
    fun init(
        context: Context,
        appTheme: Themes,
        typeface: Typeface? = null,
        primaryColor: Int = -12090373,
        primaryColorDark: Int = -13590360
    ) {
        density = context.resources.displayMetrics.density
        uiMode = context.resources.configuration.uiMode
        this.appTheme = appTheme
        activeTheme = null
        this.primaryColor = primaryColor
        this.primaryColorDark = primaryColorDark
        // Rebuilds every palette with the new primaries, replacing the entries made by the init
        // block.
        fillColors()
        // A typeface passed by the caller wins; otherwise the bundled roboto font is loaded, and a
        // null result or any exception from loading falls back to DEFAULT, logging the exception.
        font_2 = typeface ?: try {
            ResourcesCompat.getFont(context, R.font.roboto) ?: DEFAULT
        } catch (e: Exception) {
            Log.e("Theme: loadFont", e.toString())
            DEFAULT
        }
    }

    /**
     * Clearing first means no entries from an earlier fill are left behind; fillDark and fillBlue
     * never read the light map, so each fill depends only on its own map and the fields.
     */
    private fun fillColors() {
        lightColors.clear()
        darkColors.clear()
        blueColors.clear()
        fillDefault()
        fillDark()
        fillBlue()
    }

    /**
     * Drops whatever alpha rgb already had and uses a in its place, with a expected in 0 to 255;
     * for example rgb 0xFF112233 with a 128 gives 0x80112233.
     */
    @JvmStatic
    fun addTrans(rgb: Int, a: Int): Int {
        val red = rgb shr 16 and 0xff
        val green = rgb shr 8 and 0xff
        val blue = rgb and 0xff
        return Color.argb(a, red, green, blue)
    }

    /**
     * A true theme means a dark background, so the light-status-bar appearance is cleared and the
     * system draws light icons; false sets it, giving dark icons for light bars.
     */
    private fun setStatusBarTheme(decor: View, theme: Boolean) {
        if (theme) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                decor.windowInsetsController
                    ?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On releases before R the flag is written through systemUiVisibility, and writing
                // 0 clears every other visibility flag on the decor view too.
                decor.systemUiVisibility = 0
            } else {
                decor.systemUiVisibility = 0
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                decor.windowInsetsController
                    ?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * Resolves appTheme once into activeTheme and reuses it until something resets it; when a
     * System choice resolves to Dark, Dark stays cached even if uiMode later changes.
     */
    override fun getColor(key: String): Int {
        if (activeTheme == null) {
            activeTheme = appTheme
        }
        // A System choice with no night flag is left as System and so takes the else branch below,
        // which reads the light map.
        if (System == activeTheme) {
            if (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                activeTheme = Dark
            }
        }
        // A key missing from the chosen map yields 16777216 rather than throwing.
        return when (activeTheme) {
            Light -> lightColors[key]
            Dark -> darkColors[key]
            Blue -> blueColors[key]
            else -> lightColors[key]
        } ?: 16777216
    }

    /**
     * Reads the given palette directly without touching activeTheme or uiMode, so System here
     * always reads the light map.
     */
    override fun getColor(theme: Themes, key: String): Int {
        return when (theme) {
            Light -> lightColors[key]
            Dark -> darkColors[key]
            Blue -> blueColors[key]
            else -> lightColors[key]
        } ?: 16777216
    }

    /**
     * Keys copied from other entries take the value present at this moment, so an entry such as
     * key_actionBarText has to be written after key_primaryColor.
     */
    override fun fillDefault() {
        lightColors[key_primaryColor] = primaryColor
        lightColors[key_actionBar] = Color.WHITE
        lightColors[key_actionBarText] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_statusBar] = Color.WHITE
        lightColors[key_mainBackground] = -921355
        lightColors[key_whiteBackground] = -1
        lightColors[key_emptyView] = -6907750
        lightColors[key_blockView] = Color.WHITE
        lightColors[key_textContent] = -10263709
        lightColors[key_rowTextBlack] = Color.BLACK
        lightColors[key_recordTime] = -11711413
        lightColors[key_dividerGrey] = -2763307
        lightColors[key_lightGrey] = -526345
        lightColors[key_emojiBackground] = -1249295
        lightColors[key_emojiIcons] = 1627389952
        lightColors[key_textSecondary] = -9211021
        lightColors[key_handleFastScroll] = -7697782
        lightColors[key_greyColor] = -6907750
        lightColors[key_greyHardColor] = -8618368
        lightColors[key_messageStatusIcon] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_selectContactPanel] = -2500135
        lightColors[key_inCallDialPadBg] = Color.WHITE
        lightColors[key_colorPrimaryLight] = -12949093
        lightColors[key_whiteColor] = Color.WHITE
        lightColors[key_badgeDefault] = lightColors[key_greyColor] ?: 16777216
        lightColors[key_badgeSelect] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_tabCounter] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_tabCounterText] = Color.WHITE
        lightColors[key_incBubbleStart] = -2496769
        lightColors[key_incBubbleEnd] = -1447447
        lightColors[key_outBubbleStart] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_outBubbleEnd] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_outMsgInfo] = -2496769
        lightColors[key_incMsgInfo] = Color.BLACK
        lightColors[key_incMsgText] = Color.BLACK
        lightColors[key_outMsgText] = Color.WHITE
        lightColors[key_incMsgReply] = -13203496
        lightColors[key_outMsgReply] = -1
        lightColors[key_profileBg] = -986891
        lightColors[key_mentionInc] = -11697171
        lightColors[key_mentionOut] = Color.WHITE
        lightColors[key_progressOut] = Color.WHITE
        lightColors[key_progressInc] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_statusBg] = Color.WHITE
        lightColors[key_msgSeenStatus] = -1
        // Both reaction backgrounds reuse the incoming bubble end colour, so changing
        // key_incBubbleEnd above also changes them on the next fill.
        lightColors[key_reactionBgInc] = lightColors[key_incBubbleEnd] ?: 16777216
        lightColors[key_reactionBgOut] = lightColors[key_incBubbleEnd] ?: 16777216
        lightColors[key_reactionLine] = -1
        lightColors[key_reactionEmoji] = -2500135
        lightColors[key_callOutBg] = -1
        lightColors[key_callIncBg] = lightColors[key_primaryColor] ?: 16777216
        lightColors[key_dialogHead] = -2301981
        lightColors[key_activeCall] = -16712192
    }

    /**
     * The dark primary comes from primaryColorDark, and several surfaces such as the status bar,
     * block view and emoji background copy key_actionBar.
     */
    override fun fillDark() {
        darkColors[key_primaryColor] = primaryColorDark
        darkColors[key_actionBar] = -14407896
        darkColors[key_actionBarText] = Color.WHITE
        // The non-null assertion throws if key_actionBar has not been filled yet, so this line
        // must stay after the key_actionBar assignment.
        darkColors[key_statusBar] = darkColors[key_actionBar]!!
        darkColors[key_mainBackground] = -15526377
        darkColors[key_whiteBackground] = darkColors[key_mainBackground] ?: 16777216
        darkColors[key_emptyView] = -1
        darkColors[key_blockView] = darkColors[key_actionBar] ?: 16777216
        darkColors[key_textContent] = -394759
        darkColors[key_rowTextBlack] = -855310
        darkColors[key_recordTime] = -855310
        darkColors[key_dividerGrey] = -16052464
        darkColors[key_lightGrey] = darkColors[key_dividerGrey] ?: 16777216
        darkColors[key_emojiBackground] = darkColors[key_actionBar] ?: 16777216
        darkColors[key_emojiIcons] = -11711155
        darkColors[key_textSecondary] = -9211021
        darkColors[key_handleFastScroll] = -7697782
        darkColors[key_greyColor] = -6907750
        darkColors[key_greyHardColor] = -8618368
        darkColors[key_messageStatusIcon] = -394759
        darkColors[key_selectContactPanel] = darkColors[key_actionBar] ?: 16777216
        darkColors[key_inCallDialPadBg] = darkColors[key_blockView] ?: 16777216
        darkColors[key_colorPrimaryLight] = -15117738
        darkColors[key_whiteColor] = Color.WHITE
        darkColors[key_badgeDefault] = -1275068417
        darkColors[key_badgeSelect] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_tabCounter] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_tabCounterText] = darkColors[key_whiteColor] ?: 16777216
        darkColors[key_incBubbleStart] = -13553359
        darkColors[key_incBubbleEnd] = -13553359
        darkColors[key_outBubbleStart] = -12040120
        darkColors[key_outBubbleEnd] = -12040120
        darkColors[key_outMsgInfo] = -1052689
        darkColors[key_incMsgInfo] = -1052689
        darkColors[key_incMsgText] = -1
        darkColors[key_outMsgText] = -1
        // Same ordering rule: key_primaryColor is written at the top of this method, so the
        // assertion holds as long as that line comes first.
        darkColors[key_incMsgReply] = darkColors[key_primaryColor]!!
        darkColors[key_outMsgReply] = Color.WHITE
        darkColors[key_profileBg] = darkColors[key_mainBackground] ?: 16777216
        darkColors[key_mentionInc] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_mentionOut] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_progressOut] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_progressInc] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_statusBg] = darkColors[key_mainBackground] ?: 16777216
        darkColors[key_msgSeenStatus] = darkColors[key_primaryColor] ?: 16777216
        darkColors[key_reactionBgInc] = darkColors[key_outBubbleEnd] ?: 16777216
        darkColors[key_reactionBgOut] = darkColors[key_incBubbleEnd] ?: 16777216
        darkColors[key_reactionLine] = -16777216
        darkColors[key_reactionEmoji] = darkColors[key_mainBackground] ?: 16777216
        darkColors[key_callOutBg] = -1
        darkColors[key_callIncBg] = 805306368
        darkColors[key_dialogHead] = -15132387
        darkColors[key_activeCall] = -16731635
    }

    /**
     * Unlike the other palettes, the blue primary is a fixed value here and does not follow the
     * primaryColor arguments given to init.
     */
    override fun fillBlue() {
        blueColors[key_primaryColor] = -10183174
        blueColors[key_actionBar] = -14275008
        blueColors[key_actionBarText] = Color.WHITE
        blueColors[key_statusBar] = blueColors[key_actionBar]!!
        blueColors[key_mainBackground] = -15329246
        blueColors[key_whiteBackground] = blueColors[key_mainBackground] ?: 16777216
        blueColors[key_emptyView] = -1
        blueColors[key_blockView] = blueColors[key_actionBar] ?: 16777216
        blueColors[key_textContent] = -394759
        blueColors[key_rowTextBlack] = -855310
        blueColors[key_recordTime] = -855310
        blueColors[key_dividerGrey] = -12893612
        blueColors[key_lightGrey] = blueColors[key_dividerGrey] ?: 16777216
        blueColors[key_emojiBackground] = blueColors[key_actionBar] ?: 16777216
        blueColors[key_emojiIcons] = -11711155
        blueColors[key_textSecondary] = -8220258
        blueColors[key_handleFastScroll] = -7697782
        blueColors[key_greyColor] = -6907750
        blueColors[key_greyHardColor] = -8618368
        blueColors[key_messageStatusIcon] = -394759
        blueColors[key_selectContactPanel] = blueColors[key_actionBar] ?: 16777216
        blueColors[key_inCallDialPadBg] = blueColors[key_blockView] ?: 16777216
        blueColors[key_colorPrimaryLight] = -10183174
        blueColors[key_whiteColor] = Color.WHITE
        blueColors[key_badgeDefault] = -1275068417
        blueColors[key_badgeSelect] = blueColors[key_primaryColor] ?: 16777216
        blueColors[key_tabCounter] = blueColors[key_primaryColor] ?: 16777216
        blueColors[key_tabCounterText] = blueColors[key_whiteColor] ?: 16777216
        blueColors[key_incBubbleStart] = -14275008
        blueColors[key_incBubbleEnd] = -14275008
        blueColors[key_outBubbleStart] = -11243884
        blueColors[key_outBubbleEnd] = -11243884
        blueColors[key_outMsgInfo] = -1052689
        blueColors[key_incMsgInfo] = -1052689
        blueColors[key_incMsgText] = -1
        blueColors[key_outMsgText] = -1
        blueColors[key_incMsgReply] = -1
        blueColors[key_outMsgReply] = -1
        blueColors[key_profileBg] = blueColors[key_mainBackground] ?: 16777216
        blueColors[key_mentionInc] = -4532737
        blueColors[key_mentionOut] = -4532737
        blueColors[key_progressOut] = blueColors[key_primaryColor] ?: 16777216
        blueColors[key_progressInc] = blueColors[key_primaryColor] ?: 16777216
        blueColors[key_statusBg] = blueColors[key_mainBackground] ?: 16777216
        blueColors[key_msgSeenStatus] = blueColors[key_primaryColor] ?: 16777216
        blueColors[key_reactionBgInc] = blueColors[key_incBubbleEnd] ?: 16777216
        blueColors[key_reactionBgOut] = blueColors[key_incBubbleEnd] ?: 16777216
        blueColors[key_reactionLine] = -16777216
        blueColors[key_reactionEmoji] = blueColors[key_mainBackground] ?: 16777216
        blueColors[key_callOutBg] = -1
        blueColors[key_callIncBg] = 805306368
        blueColors[key_dialogHead] = -15329246
        blueColors[key_activeCall] = 805351949
    }

    /**
     * Sets the status-bar appearance for the showing theme and returns the style to apply, or null
     * for Light, which the caller can read as keeping its current style.
     */
    override fun getStyleId(activity: AppCompatActivity, actionBar: Boolean): Int? {
        val theme = showingTheme()
        val decor = activity.window.decorView
        // The light branch returns early, so the action bar background below is set only for
        // non-light themes.
        if (theme == Light) {
            setStatusBarTheme(decor, false)

            return null
        }
        val id = when (theme) {
            Dark -> {
                setStatusBarTheme(decor, true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M and above this writes 0 again after setStatusBarTheme, clearing all
                    // system UI visibility flags for the dark palettes.
                    decor.systemUiVisibility = 0
                }

                if (actionBar) R.style.DarkTheme else R.style.DarkThemeNoActionBar
            }

            Blue -> {
                setStatusBarTheme(decor, true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decor.systemUiVisibility = 0
                }

                if (actionBar) R.style.BlueTheme else R.style.BlueThemeNoActionBar
            }

            else ->
                if (actionBar) R.style.OtherThemes
                else R.style.OtherThemesNoActionBar
        }

        // getColor resolves the theme on its own, so with a System choice the action bar colour
        // follows the same night check as the style chosen above.
        if (actionBar) {
            activity.supportActionBar?.setBackgroundDrawable(
                ColorDrawable(getColor(key_actionBar))
            )
        }

        return id
    }

    /**
     * Besides returning the choice, this overwrites activeTheme with it, so any Dark that getColor
     * cached for a System choice is discarded and worked out again on the next lookup.
     */
    override fun currentTheme(): Themes {
        activeTheme = appTheme

        return appTheme
    }

    /**
     * Calls currentTheme up to twice, each call resetting activeTheme; for example System with the
     * night flag set in uiMode gives Dark, and System without it gives Light.
     */
    override fun showingTheme(): Themes {
        return if (currentTheme() == System) {
            if (uiMode and Configuration.UI_MODE_NIGHT_MASK
                == Configuration.UI_MODE_NIGHT_YES
            ) Dark
            else Light
        } else {
            currentTheme()
        }
    }

    /**
     * Any showing theme other than Dark or Blue, including Light, gets the AppTheme dialog style.
     */
    fun getDialogTheme(): Int {
        return when (showingTheme()) {
            Dark -> R.style.DarkTheme_Dialog
            Blue -> R.style.BlueTheme_Dialog

            else -> R.style.AppTheme_Dialog
        }
    }

    val dialogTheme: Int
        /**
         * Renamed on the JVM so its getter does not clash with getDialogTheme().
         */
        @JvmName("dialogThemeId") get() = getDialogTheme()

    /**
     * Rounds up to whole pixels, so with density 2.75 a value of 10 gives 27.5 and then 28; zero
     * short-circuits to 0, and negative values round toward zero, so -10 gives -27.
     */
    @JvmStatic
    fun dp(value: Float): Int {
        return if (value == 0f) 0 else ceil((
                density *
                        value
                        ).toDouble()
        ).toInt()
    }

    /**
     * Converts the Int to Float and rounds up exactly like the Float overload.
     */
    @JvmStatic
    fun dp(value: Int): Int = dp(value.toFloat())

    /**
     * Same scaling as dp but rounded down, so density 2.75 and value 10 give 27 instead of 28.
     */
    @JvmStatic
    fun dp2(value: Float): Int {
        return if (value == 0f) 0 else floor((
                density *
                        value
                        ).toDouble()
        ).toInt()
    }

    /**
     * Returns the scaled value without rounding, for example 27.5 for value 10 at density 2.75.
     */
    @JvmStatic
    fun dpf2(value: Float): Float {
        return if (value == 0f) 0f else density * value
    }
}
