/*
 * Builds the passcode-lock settings screen in code as a scroll view of cards: a lock switch with a
 * change-passcode row, then fingerprint unlock, lock scope and auto-lock delay. The lock state
 * comes from MainController.isLockEnabled, and the other choices are read from and written to
 * Prefs under string keys as soon as the user picks them. enableLock is the one place that syncs
 * the switch, shows or hides the rows that depend on it and, when the lock is off, resets the
 * stored passcode prefs. onCreate must finish before enableLock runs, because enableLock uses the
 * lateinit rows. onResume repeats the sync after the user returns from EditLockActivity.
 */
package us.jalrelin.app.ui.lock

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView

import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils

import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.ui.widgets.rows.RowSettingsItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class SettingsLockActivity : BaseActivity() {
    /**
     * The lateinit rows are assigned in onCreate before its closing enableLock call, which reads
     * them.
     */
    private lateinit var rowChangePass: RowProfileItem
    private lateinit var rowUsePassCode: RowSettingsItem
    /**
     * Wraps every card below the passcode card so that enableLock can hide or show them all with
     * one visibility change.
     */
    private var othersLyt: LinearLayout? = null
    private lateinit var dividerView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val typeface = AppUtils.getFont()

        // padding (10dp) sets the divider's left inset and the bottom padding of the info texts;
        // pad5 (5dp) sets their top padding.
        val padding = AndroidUtils.dp(10f)
        val pad5 = AndroidUtils.dp(5f)
        // The divider is 1 pixel tall and inset on the left by padding, so it starts short of the
        // card's left edge.
        val dvLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        dvLp.setMargins(padding, 0, 0, 0)

        val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        // fillViewport stretches mainLinear to at least the screen height even when the cards are
        // short.
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView, ViewUtils.frameMatchMatch())

        setActivityTitle(resources.getString(R.string.passcode_lock), true)

        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.linearMatchMatch())
        mainLinear.setPadding(0, pad5, 0, 0)
        mainLinear.orientation = LinearLayout.VERTICAL

        val cardLp = ViewUtils.linearMatchWrap()
        // This one LayoutParams object is passed to every card added below, so each card gets the
        // same side margins and a 20dp top gap.
        cardLp.setMargins(ViewUtils.getCardMargin(), AndroidUtils.dp(20f), ViewUtils.getCardMargin(), 0)

        val passCodeCard = CardView(this)
        mainLinear.addView(passCodeCard, cardLp)
        passCodeCard.radius = ViewUtils.getCardRadius()
        passCodeCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        passCodeCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val passCodeLyt = LinearLayout(this)
        passCodeCard.addView(passCodeLyt, ViewUtils.cardMatchWrap())
        passCodeLyt.orientation = LinearLayout.VERTICAL

        val passTv = TextView(this)
        passCodeLyt.addView(passTv, ViewUtils.linearMatchWrap())
        passTv.typeface = typeface
        passTv.setText(R.string.password_text)
        passTv.setTextColor(theme.getColor("key_primaryColor"))
        passTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        passTv.setPadding(AndroidUtils.dp(20f), AndroidUtils.dp(5f), AndroidUtils.dp(20f), 0)

        rowUsePassCode = RowSettingsItem(this, true)
        rowUsePassCode.setName(R.string.passcode_lock)
        passCodeLyt.addView(rowUsePassCode, ViewUtils.linearMatchWrap())
        // The initial state is set before the change listener is attached, so loading it does not
        // run enableLock or open the editor.
        rowUsePassCode.isChecked = MainController.isLockEnabled
        // Tapping anywhere on the row toggles it, which fires the checked-change listener below.
        rowUsePassCode.setOnClickListener { rowUsePassCode.toggle() }
        val activity = this
        // Turning the switch on while no lock exists opens EditLockActivity in "new" mode instead
        // of enabling the lock here. onResume then sets the switch from
        // MainController.isLockEnabled, so it unchecks again if no passcode was saved. Every other
        // change goes to enableLock, and turning the switch off also clears the stored passcode.
        rowUsePassCode.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !MainController.isLockEnabled) {
                EditLockActivity.getInstance(activity, "new")
            } else {
                enableLock(isChecked)
            }
        }

        dividerView = View(this)
        passCodeLyt.addView(dividerView, dvLp)
        dividerView.setBackgroundColor(theme.getColor("key_dividerGrey"))

        rowChangePass = RowProfileItem(this)
        rowChangePass.setName(R.string.change_passcode)
        rowChangePass.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowChangePass.image.visibility = View.GONE
        passCodeLyt.addView(rowChangePass, ViewUtils.linearMatchWrap())
        // Changing the passcode opens the same "new" editor as first-time setup.
        rowChangePass.setOnClickListener { EditLockActivity.getInstance(activity, "new") }

        val tvPassInfo = TextView(this)
        mainLinear.addView(tvPassInfo, ViewUtils.linearMatchWrap())
        tvPassInfo.typeface = typeface
        tvPassInfo.setText(R.string.passcode_required)
        tvPassInfo.visibility = View.GONE
        tvPassInfo.setTextColor(theme.getColor("key_greyColor"))
        tvPassInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvPassInfo.setPadding(AndroidUtils.dp(20f), pad5, AndroidUtils.dp(20f), padding)

        // Everything added to othersLyt from here on is hidden together while the lock is
        // disabled.
        othersLyt = LinearLayout(this)
        othersLyt?.orientation = LinearLayout.VERTICAL
        mainLinear.addView(othersLyt, ViewUtils.linearMatchWrap())

        // The fingerprint card is built only when AppUtils.bioAvailable reports support.
        // clearPassCode still resets "pref_finger" on devices without it.
        if (AppUtils.bioAvailable(this)) {
            val fingerCard = CardView(this)
            fingerCard.radius = ViewUtils.getCardRadius()
            othersLyt?.addView(fingerCard, cardLp)
            fingerCard.cardElevation = AndroidUtils.dp(1f).toFloat()
            fingerCard.setCardBackgroundColor(theme.getColor("key_blockView"))

            val fingerLyt = LinearLayout(this)
            fingerCard.addView(fingerLyt, ViewUtils.cardMatchWrap())
            fingerLyt.orientation = LinearLayout.VERTICAL

            val fingerTv = TextView(this)
            fingerLyt.addView(fingerTv, ViewUtils.linearMatchWrap())
            fingerTv.typeface = typeface
            fingerTv.setText(R.string.unlock_with_finger)
            fingerTv.setTextColor(theme.getColor("key_primaryColor"))
            fingerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            fingerTv.setPadding(AndroidUtils.dp(20f), AndroidUtils.dp(5f), AndroidUtils.dp(20f), 0)

            val rowUseFinger = RowSettingsItem(this, true)
            rowUseFinger.setName(R.string.unlock_with_finger)
            fingerLyt.addView(rowUseFinger, ViewUtils.linearMatchWrap())
            // Defaults to false when "pref_finger" was never saved.
            rowUseFinger.isChecked = Prefs.getBoolPref("pref_finger", false)
            rowUseFinger.setOnClickListener { rowUseFinger.toggle() }
            // Each toggle is written to Prefs at once; the screen has no separate save step.
            rowUseFinger.setOnCheckedChangeListener { _, isChecked -> Prefs.setBoolPref("pref_finger", isChecked) }

            val tvFingInfo = TextView(this)
            othersLyt?.addView(tvFingInfo, ViewUtils.linearMatchWrap())
            tvFingInfo.typeface = typeface
            tvFingInfo.setText(R.string.use_finger_desc)
            tvFingInfo.setTextColor(theme.getColor("key_greyColor"))
            tvFingInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            tvFingInfo.setPadding(AndroidUtils.dp(20f), pad5, AndroidUtils.dp(20f), padding)
        }

        val useCard = CardView(this)
        othersLyt?.addView(useCard, cardLp)
        useCard.radius = ViewUtils.getCardRadius()
        useCard.visibility = View.GONE
        useCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        useCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val useLyt = LinearLayout(this)
        useCard.addView(useLyt, ViewUtils.cardMatchWrap())
        useLyt.orientation = LinearLayout.VERTICAL

        val useTv = TextView(this)
        useLyt.addView(useTv, ViewUtils.linearMatchWrap())
        useTv.typeface = typeface
        useTv.setText(R.string.using_passcode)
        useTv.setTextColor(theme.getColor("key_primaryColor"))
        useTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        useTv.setPadding(padding, pad5, padding, 0)

        // Defaults to "app_wallet". Any stored value other than "wallet" shows the app-and-wallet
        // label.
        val curType = Prefs.getStringPref("pref_lock_type", "app_wallet")
        val rowUse = RowProfileItem(this)
        rowUse.setName(getString(R.string.block))
        rowUse.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowUse.valueTv.setText( if ("wallet" == curType) R.string.wallet  else R.string.app_and_wallet)
        rowUse.image.visibility = View.GONE
        useLyt.addView(rowUse, ViewUtils.linearMatchWrap())
        rowUse.setOnClickListener {
            val items = ArrayList<SelectMenuItem>()
            items.add(SelectMenuItem(activity.getString(R.string.app_and_wallet)))
            items.add(SelectMenuItem(activity.getString(R.string.wallet)))
            val sheet = SelectMenuSheet(activity, activity.getString(R.string.block), items, false, null)
            // Index 0 stores "app_wallet" and any other index stores "wallet". For example,
            // picking the second item (idx 1) saves "wallet" and changes the label to
            // R.string.wallet.
            sheet.showDialog { idx ->
                val type = if (idx == 0) {
                    "app_wallet"
                } else {
                    "wallet"
                }
                Prefs.setStringPref("pref_lock_type", type)
                val text = if ("wallet" == type) {
                    R.string.wallet
                } else {
                    R.string.app_and_wallet
                }
                rowUse.valueTv.setText(text)
            }
        }

        val tvUseInfo = TextView(this)
        othersLyt?.addView(tvUseInfo, ViewUtils.linearMatchWrap())
        tvUseInfo.typeface = typeface
        tvUseInfo.visibility = View.GONE
        tvUseInfo.setText(R.string.using_passcode_desc)
        tvUseInfo.setTextColor(theme.getColor("key_greyColor"))
        tvUseInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvUseInfo.setPadding(AndroidUtils.dp(20f), pad5, AndroidUtils.dp(20f), padding)

        val autoCard = CardView(this)
        autoCard.radius = ViewUtils.getCardRadius()
        othersLyt?.addView(autoCard, cardLp)
        autoCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        autoCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val autoLyt = LinearLayout(this)
        autoCard.addView(autoLyt, ViewUtils.cardMatchWrap())
        autoLyt.orientation = LinearLayout.VERTICAL

        val autoTv = TextView(this)
        autoLyt.addView(autoTv, ViewUtils.linearMatchWrap())
        autoTv.typeface = typeface
        autoTv.setText(R.string.auto_lock)
        autoTv.setTextColor(theme.getColor("key_primaryColor"))
        autoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        autoTv.setPadding(AndroidUtils.dp(20f), AndroidUtils.dp(5f), AndroidUtils.dp(20f), 0)

        // Defaults to "at_once" when no delay has been saved.
        val curAuto = Prefs.getStringPref("pref_auto_lock", "at_once")
        val rowAutoLock = RowProfileItem(this)
        rowAutoLock.setName(getString(R.string.passcode_time))
        rowAutoLock.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowAutoLock.valueTv.text = getLockText(curAuto)
        rowAutoLock.image.visibility = View.GONE
        autoLyt.addView(rowAutoLock, ViewUtils.linearMatchWrap())
        rowAutoLock.setOnClickListener {
            val items = ArrayList<SelectMenuItem>()
            items.add(SelectMenuItem(activity.getString(R.string.at_once)))
            items.add(SelectMenuItem(activity.getString(R.string.in_1_min)))
            items.add(SelectMenuItem(activity.getString(R.string.in_5_min)))
            items.add(SelectMenuItem(activity.getString(R.string.in_1_hour)))
            items.add(SelectMenuItem(activity.getString(R.string.in_5_hour)))
            val sheet = SelectMenuSheet(activity, activity.getString(R.string.auto_lock), items, false, null)
            // The index follows the menu order. For example, idx 2 ("in 5 min") stores "5min" and
            // idx 4 stores "5hour". An index matched by no branch keeps the initial "at_once".
            sheet.showDialog { idx ->
                var time = "at_once"
                when(idx) {
                    0 -> {
                        time = "at_once"
                    }
                    1 -> {
                        time = "1min"
                    }
                    2 -> {
                        time = "5min"
                    }
                    3 -> {
                        time = "1hour"
                    }
                    4 -> {
                        time = "5hour"
                    }
                    5 -> {
                        time = "disable"
                    }
                }
                Prefs.setStringPref("pref_auto_lock", time)
                // The label comes from getLockText, so the stored key and the displayed text go
                // through the same mapping as the initial load.
                rowAutoLock.valueTv.text = getLockText(time)
            }
        }

        val tvAutoInfo = TextView(this)
        othersLyt?.addView(tvAutoInfo, ViewUtils.linearMatchWrap())
        tvAutoInfo.typeface = typeface
        tvAutoInfo.visibility = View.GONE
        tvAutoInfo.setTextColor(theme.getColor("key_greyColor"))
        tvAutoInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvAutoInfo.setPadding(AndroidUtils.dp(20f), pad5, AndroidUtils.dp(20f), padding)

        // Applies the first visibility state. When the lock is off, this also runs clearPassCode
        // each time the screen is created.
        enableLock(MainController.isLockEnabled)
    }

    /**
     * Re-syncs with MainController after returning from EditLockActivity, so a passcode set or
     * abandoned there shows up in the switch and rows.
     */
    override fun onResume() {
        super.onResume()
        if(othersLyt!=null) {
            enableLock(MainController.isLockEnabled)
        }
    }

    /**
     * Sets the switch and shows or hides the change row, the divider and othersLyt together.
     * Setting isChecked here can match the value the listener just received, as when the listener
     * itself calls in.
     */
    private fun enableLock(enable: Boolean) {
        rowUsePassCode.isChecked = enable
        if (enable) {
            rowChangePass.visibility = View.VISIBLE
            othersLyt?.visibility = View.VISIBLE
            dividerView.visibility = View.VISIBLE
        } else {
            rowChangePass.visibility = View.GONE
            othersLyt?.visibility = View.GONE
            dividerView.visibility = View.GONE
            // Disabling resets the stored passcode data as well as hiding the controls.
            clearPassCode()
        }
    }

    /**
     * Turns off the "pref_use_pass" flag and fingerprint unlock, stores null for the passcode and
     * its type, and sets the pass time to 0. "pref_lock_type" and "pref_auto_lock" are left
     * unchanged, so they return if the lock is enabled again.
     */
    private fun clearPassCode() {
        Prefs.setBoolPref("pref_use_pass", false)
        Prefs.setBoolPref("pref_finger", false)
        Prefs.setStringPref("pref_pass", null)
        Prefs.setStringPref("pref_pass_type", null)
        Prefs.setIntPref("pref_pass_time", 0)
    }

    /**
     * Maps a stored auto-lock key to its label. For example, "1hour" gives R.string.in_1_hour. A
     * null or unknown key falls back to the app_name string. The "disable" label comes from the
     * nexus.chatui resources, not this app's R.
     */
    private fun getLockText(time: String?): String {
        var t =  R.string.app_name
        if(time!=null) {
            when(time) {
                "at_once" -> {
                    t = R.string.at_once
                }
                "1min" -> {
                    t = R.string.in_1_min
                }
                "5min" -> {
                    t = R.string.in_5_min
                }
                "1hour" -> {
                    t = R.string.in_1_hour
                }
                "5hour" -> {
                    t = R.string.in_5_hour
                }
                "disable" -> {
                    t = nexus.chatui.R.string.disabled
                }
            }
        }
        return getString(t)
    }
}
