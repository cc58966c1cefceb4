/*
 * Builds, in code, a scrolling settings screen of cards for direct-message, group, channel, in-app
 * and call notifications, plus a hidden battery-optimisation card and a reset button, and binds
 * each control to a key in Prefs. onCreate creates every row and attaches listeners that write the
 * pref on each change and, for alert and vibrate rows on Android O and newer, ask
 * AppNotificationManager to refresh the matching settings. setValues then loads the stored values
 * into the rows. Sound rows open the system ringtone picker, and onActivityResult matches each
 * reply by request code, stores the picked URI as a string pref and shows its title.
 */
package us.jalrelin.app.ui.settings

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.util.Logger

import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.app.AppNotificationManager
import us.jalrelin.app.ui.widgets.rows.RowSettingsItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AndroidUtils.dp
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.XiaomiUtilities

/**
 * Every row is created in onCreate before setValues runs, so the lateinit rows are always assigned
 * by the time setValues or onActivityResult reads them.
 */
class NotificationsActivity : BaseActivity() {

    /**
     * Switch rows for direct-message notifications. Each writes its own pref key, and dmSound
     * shows the title of the chosen sound as its subtext.
     */
    private lateinit var dmAlert: RowSettingsItem
    private lateinit var dmPreview: RowSettingsItem
    private lateinit var dmSound: RowSettingsItem
    private lateinit var dmVibrate: RowSettingsItem

    /**
     * Switch rows for group notifications. They mirror the dm rows but use the pref_group_chat_*
     * keys and updateGroupNotifySettings.
     */
    private lateinit var groupAlert: RowSettingsItem
    private lateinit var groupPreview: RowSettingsItem
    private lateinit var groupSound: RowSettingsItem
    private lateinit var groupVibrate: RowSettingsItem

    /**
     * Switch rows for channel notifications. They use the pref_chan_chat_* keys and
     * updateChannelNotifySettings.
     */
    private lateinit var channelAlert: RowSettingsItem
    private lateinit var channelPreview: RowSettingsItem
    private lateinit var channelSound: RowSettingsItem
    private lateinit var channelVibrate: RowSettingsItem

    /**
     * Sound URIs currently in effect. setValues fills them from prefs on a background queue, and
     * onActivityResult replaces them with the picked URI. They are handed to the picker so it
     * preselects the current choice, and null means the picker opens with nothing preselected.
     */
    private var dmNotify: Uri? = null
    private var groupNotify: Uri? = null
    private var channelNotify: Uri? = null
    private var callRingtone: Uri? = null

    /**
     * In-app rows. Alert and vibrate refresh the in-app settings on O and newer, while preview
     * only writes its pref.
     */
    private lateinit var lytInAppAlert: RowSettingsItem
    private lateinit var lytInAppPreview: RowSettingsItem
    private lateinit var lytInAppVibrate: RowSettingsItem

    /**
     * Battery-optimisation row. On M and newer it reflects the system state, and below M it
     * reflects pref_battery_ignore.
     */
    private lateinit var lytBatteryIgnore: RowSettingsItem

    private val TAG = NotificationsActivity::class.java.simpleName

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which sound
     * picker replied. Each of the four codes must stay distinct, and REQ_CALL is 0.
     */
    private val REQ_DM = 1
    private val REQ_GROUP = 2
    private val REQ_CHANNEL = 3
    private var REQ_CALL = 0

    private lateinit var lytCallVibrate: RowSettingsItem
    private lateinit var lytCallSound: RowSettingsItem

    /**
     * Ringtone objects resolved by setValues in the background. The UI thread reads them only to
     * get the titles shown as subtexts.
     */
    private var currentDmRing: Ringtone? = null
    private var currentGroupRing: Ringtone? = null
    private var currentChannelRing: Ringtone? = null
    private var currentRingtoneCall: Ringtone? = null

    /**
     * Builds the whole view tree by hand: a ScrollView holding one vertical LinearLayout, with
     * each section added as a CardView followed by a grey description TextView. Listeners are
     * attached while rows are built, and setValues is called last to load the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val font = AppUtils.getFont()

        // Pixel sizes computed once and reused for the padding and margins of every card and text.
        val dp5 = dp(5f)
        val dp10 = dp(10f)
        val dp20 = dp(20f)

        val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        // isFillViewport stretches the content to at least the screen height when the cards are
        // shorter than the screen.
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView, ViewUtils.frameMatchMatch())

        setActivityTitle(getString(R.string.notifications), true)

        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.linearMatchMatch())
        mainLinear.setPadding(0, dp10, 0, 0)
        mainLinear.orientation = LinearLayout.VERTICAL

        // This one LayoutParams object is shared by the Xiaomi, dm, group, channel, in-app and
        // others cards. Later changes go into a newly assigned cLp rather than this instance, so
        // the margins of the cards already added stay as set here.
        var cLp = ViewUtils.linearMatchWrap()
        cLp.setMargins(ViewUtils.getCardMargin(), dp10, ViewUtils.getCardMargin(), 0)

        // The Xiaomi hint card is added only on MIUI running an SDK above P, so on other devices
        // the dm card is the first child of mainLinear.
        if (XiaomiUtilities.isMIUI()
            && Build.VERSION.SDK_INT > Build.VERSION_CODES.P
        ) {

            val mi = CardView(this)
            mi.radius = ViewUtils.getCardRadius()
            mainLinear.addView(mi, cLp)
            mi.cardElevation = dp(1f).toFloat()
            mi.setCardBackgroundColor(theme.getColor("key_blockView"))

            val miLyt = LinearLayout(this)
            mi.addView(miLyt, ViewUtils.cardMatchWrap())
            miLyt.orientation = LinearLayout.VERTICAL

            val miTv = TextView(this)
            miLyt.addView(miTv, ViewUtils.linearMatchWrap())
            miTv.typeface = font
            miTv.setText(R.string.xiaomi_notify)
            miTv.setTextColor(theme.getColor("key_primaryColor"))
            miTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            miTv.setPadding(dp20, dp(5f), dp20, 0)

            // Passing false builds a plain tap row. In this file only rows built with true get
            // check listeners and toggle().
            val miSettings = RowSettingsItem(this, false)
            miLyt.addView(miSettings, ViewUtils.linearMatchWrap())
            miSettings.setName(R.string.open_settings)
            miSettings.setSubText("")
            miSettings.setOnClickListener {

                // Picks the screenshot for the dialog by language and theme. For example, lang
                // "RU" (matched case-insensitively) with a dark theme gives xiaomi_ru_dark, and
                // any other language with a light theme gives xiaomi_en.
                val imgId = if (AndroidUtils.lang.equals("ru", true)) {
                    if (this.theme.isDark) R.drawable.xiaomi_ru_dark else
                        R.drawable.xiaomi_ru
                } else {
                    if (this.theme.isDark) R.drawable.xiaomi_en_dark else
                        R.drawable.xiaomi_en
                }

                // custom dialog
                val b = AlertDialog.Builder(this, Theme.dialogTheme)
                b.setTitle(R.string.mi_dialog_desc)

                val layout = LinearLayout(this)
                layout.setPadding(0, dp(5f), 0, 0)

                val img = ImageView(this)
                img.setImageResource(imgId)
                layout.addView(img, ViewUtils.linearMatchWrap())
                // adjustViewBounds keeps the image's aspect ratio when it is scaled to the
                // dialog's full width.
                img.adjustViewBounds = true

                b.setView(layout)

                b.setPositiveButton(R.string.open_settings) { dialog1, which ->
                    dialog1.dismiss()
                    // The OK button dismisses the dialog first and then hands this activity to
                    // XiaomiUtilities to open the system notification settings.
                    XiaomiUtilities.openNotifySettings(this as Activity)
                }

                b.setNegativeButton(R.string.cancel) { dialog1, which -> dialog1.dismiss() }

                // The dialog is kept in the inherited dialog property rather than in a local
                // variable.
                dialog = b.create()
                dialog?.show()
            }

            val tvMiInfo = TextView(this)
            mainLinear.addView(tvMiInfo, ViewUtils.linearMatchWrap())
            tvMiInfo.typeface = font
            tvMiInfo.setText(R.string.mi_notify_desc)
            tvMiInfo.setTextColor(theme.getColor("key_greyColor"))
            tvMiInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            tvMiInfo.setPadding(dp20, 0, dp20, dp10)
        }

        val dmCard = CardView(this)
        mainLinear.addView(dmCard, cLp)
        dmCard.radius = ViewUtils.getCardRadius()
        dmCard.cardElevation = dp(1f).toFloat()
        dmCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val dmLyt = LinearLayout(this)
        dmCard.addView(dmLyt, ViewUtils.cardMatchWrap())
        dmLyt.orientation = LinearLayout.VERTICAL

        val notifyTv = TextView(this)
        dmLyt.addView(notifyTv, ViewUtils.linearMatchWrap())
        notifyTv.typeface = font
        notifyTv.setText(R.string.message_notifications)
        notifyTv.setTextColor(theme.getColor("key_primaryColor"))
        notifyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        notifyTv.setPadding(dp20, dp(5f), dp20, 0)

        dmAlert = RowSettingsItem(this, true)
        dmLyt.addView(dmAlert, ViewUtils.linearMatchWrap())
        dmAlert.setName(R.string.alert)
        // Writes the pref first and then, on O and newer, asks AppNotificationManager to refresh
        // the dm settings. Below O only the pref changes.
        dmAlert.setOnCheckedChangeListener { button, b ->
            Prefs.setBoolPref("pref_chat_alert", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateDmNotifySettings()
        }
        // Tapping anywhere on the row flips the switch. The pref write happens in the check
        // listener, not in this click handler.
        dmAlert.setOnClickListener { dmAlert.toggle() }

        // One LayoutParams, 1 px high, full width and inset 20dp on the left, shared by every
        // divider on the screen. Changing it would change every divider at once.
        val divider2 =
            ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f)
        divider2.leftMargin = dp(20f)
        val divider6 = View(this)
        dmLyt.addView(divider6, divider2)
        divider6.setBackgroundColor(theme.getColor("key_dividerGrey"))

        dmPreview = RowSettingsItem(this, true)
        dmLyt.addView(dmPreview, ViewUtils.linearMatchWrap())
        dmPreview.setName(R.string.message_preview)
        // Preview only writes its pref. Unlike alert and vibrate, it makes no
        // AppNotificationManager call.
        dmPreview.setOnCheckedChangeListener { compoundButton, b -> Prefs.setBoolPref("pref_chat_preview", b) }
        dmPreview.setOnClickListener { dmPreview.toggle() }

        val divider8 = View(this)
        dmLyt.addView(divider8, divider2)
        divider8.setBackgroundColor(theme.getColor("key_dividerGrey"))

        dmVibrate = RowSettingsItem(this, true)
        dmLyt.addView(dmVibrate, ViewUtils.linearMatchWrap())
        dmVibrate.setName(R.string.vibrate)
        dmVibrate.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_chat_vibrate", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateDmNotifySettings()
        }
        dmVibrate.setOnClickListener { dmVibrate.toggle() }

        val divider9 = View(this)
        dmLyt.addView(divider9, divider2)
        divider9.setBackgroundColor(theme.getColor("key_dividerGrey"))

        dmSound = RowSettingsItem(this, false)
        dmLyt.addView(dmSound, ViewUtils.linearMatchWrap())
        dmSound.setName(R.string.sound)
        // Opens the notification-sound picker with the current dm URI preselected. The reply comes
        // back to onActivityResult under REQ_DM.
        dmSound.setOnClickListener { getNotifySound(dmNotify, REQ_DM) }

        val dmInfo = TextView(this)
        mainLinear.addView(dmInfo, ViewUtils.linearMatchWrap())
        dmInfo.typeface = font
        dmInfo.setText(R.string.dm_notify_desc)
        dmInfo.setTextColor(theme.getColor("key_greyColor"))
        dmInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        dmInfo.setPadding(ViewUtils.getDescPadding(), dp5, ViewUtils.getDescPadding(), dp10)

        val groupCard = CardView(this)
        mainLinear.addView(groupCard, cLp)
        groupCard.radius = ViewUtils.getCardRadius()
        groupCard.cardElevation = dp(1f).toFloat()
        groupCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val groupLyt = LinearLayout(this)
        groupCard.addView(groupLyt, ViewUtils.cardMatchWrap())
        groupLyt.orientation = LinearLayout.VERTICAL

        val gnTv = TextView(this)
        groupLyt.addView(gnTv, ViewUtils.linearMatchWrap())
        gnTv.typeface = font
        gnTv.setText(R.string.group_notifications)
        gnTv.setTextColor(theme.getColor("key_primaryColor"))
        gnTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        gnTv.setPadding(dp20, dp(5f), dp20, 0)

        groupAlert = RowSettingsItem(this, true)
        groupLyt.addView(groupAlert, ViewUtils.linearMatchWrap())
        groupAlert.setName(R.string.alert)
        groupAlert.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_group_chat_alert", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateGroupNotifySettings()
        }
        groupAlert.setOnClickListener { groupAlert.toggle() }

        val dvg = View(this)
        groupLyt.addView(dvg, divider2)
        dvg.setBackgroundColor(theme.getColor("key_dividerGrey"))

        groupPreview = RowSettingsItem(this, true)
        groupLyt.addView(groupPreview, ViewUtils.linearMatchWrap())
        groupPreview.setName(R.string.message_preview)
        groupPreview.setOnCheckedChangeListener { compoundButton, b -> Prefs.setBoolPref("pref_group_chat_preview", b) }
        groupPreview.setOnClickListener { groupPreview.toggle() }

        val dvg2 = View(this)
        groupLyt.addView(dvg2, divider2)
        dvg2.setBackgroundColor(theme.getColor("key_dividerGrey"))

        groupVibrate = RowSettingsItem(this, true)
        groupLyt.addView(groupVibrate, ViewUtils.linearMatchWrap())
        groupVibrate.setName(R.string.vibrate)
        groupVibrate.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_group_chat_vibrate", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateGroupNotifySettings()
        }
        groupVibrate.setOnClickListener { groupVibrate.toggle() }

        val dvg3 = View(this)
        groupLyt.addView(dvg3, divider2)
        dvg3.setBackgroundColor(theme.getColor("key_dividerGrey"))

        groupSound = RowSettingsItem(this, false)
        groupLyt.addView(groupSound, ViewUtils.linearMatchWrap())
        groupSound.setName(R.string.sound)
        // Builds inline the same intent that getNotifySound builds for the notification type,
        // preselecting groupNotify and replying under REQ_GROUP. Errors are logged under the
        // onCreate tag.
        groupSound.setOnClickListener {
            try {
                val tmpIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                tmpIntent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                )
                tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, groupNotify)
                startActivityForResult(tmpIntent, REQ_GROUP)
            } catch (e: Exception) {
                Log.e(TAG, "onCreate: ", e)
            }
        }

        val groupInfo = TextView(this)
        mainLinear.addView(groupInfo, ViewUtils.linearMatchWrap())
        groupInfo.typeface = font
        groupInfo.setText(R.string.channel_notify_desc)
        groupInfo.setTextColor(theme.getColor("key_greyColor"))
        groupInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        groupInfo.setPadding(ViewUtils.getDescPadding(), dp5, ViewUtils.getDescPadding(), dp10)

        val channelCard = CardView(this)
        mainLinear.addView(channelCard, cLp)
        channelCard.radius = ViewUtils.getCardRadius()
        channelCard.cardElevation = dp(1f).toFloat()
        channelCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val channelLyt = LinearLayout(this)
        channelCard.addView(channelLyt, ViewUtils.cardMatchWrap())
        channelLyt.orientation = LinearLayout.VERTICAL

        val chTv = TextView(this)
        channelLyt.addView(chTv, ViewUtils.linearMatchWrap())
        chTv.typeface = font
        chTv.setText(R.string.channel_notifications)
        chTv.setTextColor(theme.getColor("key_primaryColor"))
        chTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        chTv.setPadding(dp20, dp(5f), dp20, 0)

        channelAlert = RowSettingsItem(this, true)
        channelLyt.addView(channelAlert, ViewUtils.linearMatchWrap())
        channelAlert.setName(R.string.alert)
        channelAlert.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_chan_chat_alert", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateChannelNotifySettings()
        }
        channelAlert.setOnClickListener { channelAlert.toggle() }

        val dvc1 = View(this)
        channelLyt.addView(dvc1, divider2)
        dvc1.setBackgroundColor(theme.getColor("key_dividerGrey"))

        channelPreview = RowSettingsItem(this, true)
        channelLyt.addView(channelPreview, ViewUtils.linearMatchWrap())
        channelPreview.setName(R.string.message_preview)
        channelPreview.setOnCheckedChangeListener { compoundButton, b -> Prefs.setBoolPref("pref_chan_chat_preview", b) }
        channelPreview.setOnClickListener { channelPreview.toggle() }

        val dvc2 = View(this)
        channelLyt.addView(dvc2, divider2)
        dvc2.setBackgroundColor(theme.getColor("key_dividerGrey"))

        channelVibrate = RowSettingsItem(this, true)
        channelLyt.addView(channelVibrate, ViewUtils.linearMatchWrap())
        channelVibrate.setName(R.string.vibrate)
        channelVibrate.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_chan_chat_vibrate", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateChannelNotifySettings()
        }
        channelVibrate.setOnClickListener { channelVibrate.toggle() }

        val dvc3 = View(this)
        channelLyt.addView(dvc3, divider2)
        dvc3.setBackgroundColor(theme.getColor("key_dividerGrey"))

        channelSound = RowSettingsItem(this, false)
        channelLyt.addView(channelSound, ViewUtils.linearMatchWrap())
        channelSound.setName(R.string.sound)
        // Same picker path as dmSound, but with channelNotify and REQ_CHANNEL.
        channelSound.setOnClickListener { getNotifySound(channelNotify, REQ_CHANNEL) }

        val channelInfo = TextView(this)
        mainLinear.addView(channelInfo, ViewUtils.linearMatchWrap())
        channelInfo.typeface = font
        channelInfo.setText(R.string.channel_notify_desc)
        channelInfo.setTextColor(theme.getColor("key_greyColor"))
        channelInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        channelInfo.setPadding(ViewUtils.getDescPadding(), dp5, ViewUtils.getDescPadding(), dp10)

        val inAppCard = CardView(this)
        mainLinear.addView(inAppCard, cLp)
        inAppCard.radius = ViewUtils.getCardRadius()
        inAppCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        inAppCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val inLyt = LinearLayout(this)
        inAppCard.addView(inLyt, ViewUtils.cardMatchWrap())
        inLyt.orientation = LinearLayout.VERTICAL

        val inAppTv = TextView(this)
        inLyt.addView(inAppTv, ViewUtils.linearMatchWrap())
        inAppTv.typeface = font
        inAppTv.setText(R.string.in_app)
        inAppTv.setTextColor(theme.getColor("key_primaryColor"))
        inAppTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        inAppTv.setPadding(dp20, AndroidUtils.dp(5f), dp20, 0)

        lytInAppAlert = RowSettingsItem(this, true)
        inLyt.addView(lytInAppAlert, ViewUtils.linearMatchWrap())
        lytInAppAlert.setName(R.string.alert)
        lytInAppAlert.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_in_app_alert", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateInAppNotifySettings()
        }
        lytInAppAlert.setOnClickListener { lytInAppAlert.toggle() }

        val dvin1 = View(this)
        inLyt.addView(dvin1, divider2)
        dvin1.setBackgroundColor(theme.getColor("key_dividerGrey"))

        lytInAppPreview = RowSettingsItem(this, true)
        inLyt.addView(lytInAppPreview, ViewUtils.linearMatchWrap())
        lytInAppPreview.setName(R.string.message_preview)
        lytInAppPreview.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_in_app_preview", b)
        }
        lytInAppPreview.setOnClickListener { lytInAppPreview.toggle() }

        val dvin2 = View(this)
        inLyt.addView(dvin2, divider2)
        dvin2.setBackgroundColor(theme.getColor("key_dividerGrey"))

        lytInAppVibrate = RowSettingsItem(this, true)
        inLyt.addView(lytInAppVibrate, ViewUtils.linearMatchWrap())
        lytInAppVibrate.setName(R.string.vibrate)
        lytInAppVibrate.setOnCheckedChangeListener { compoundButton, b ->
            Prefs.setBoolPref("pref_in_app_vibrate", b)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AppNotificationManager.getInstance()
                    .updateInAppNotifySettings()
        }
        lytInAppVibrate.setOnClickListener { lytInAppVibrate.toggle() }

        // The in-app description is created empty and GONE, so it takes no space in the layout.
        val inAppInfo = TextView(this)
        mainLinear.addView(inAppInfo, ViewUtils.linearMatchWrap())
        inAppInfo.typeface = font
        inAppInfo.text = ""
        inAppInfo.visibility = View.GONE

        inAppInfo.setTextColor(theme.getColor("key_greyColor"))
        inAppInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        inAppInfo.setPadding(ViewUtils.getDescPadding(), dp5, ViewUtils.getDescPadding(),
            dp10)

        val voiceCard = CardView(this)
        val voiceLp = ViewUtils.linearMatchWrap()
        // The call card gets a 20dp top margin from its own params, not the shared cLp, which
        // leaves the other cards' 10dp margin unchanged.
        voiceLp.setMargins(ViewUtils.getCardMargin(), dp20, ViewUtils.getCardMargin(), 0)
        mainLinear.addView(voiceCard, voiceLp)
        voiceCard.radius = ViewUtils.getCardRadius()
        voiceCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        voiceCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val voiceLinear = LinearLayout(this)
        voiceCard.addView(voiceLinear, ViewUtils.cardMatchWrap())
        voiceLinear.orientation = LinearLayout.VERTICAL

        val voiceTv = TextView(this)
        voiceLinear.addView(voiceTv, ViewUtils.linearMatchWrap())
        voiceTv.typeface = font
        voiceTv.setText(R.string.notification_call_sounds)
        voiceTv.setTextColor(theme.getColor("key_primaryColor"))
        voiceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        voiceTv.setPadding(dp20, AndroidUtils.dp(5f), dp20, 0)

        lytCallVibrate = RowSettingsItem(this, true)
        voiceLinear.addView(lytCallVibrate, ViewUtils.linearMatchWrap())
        lytCallVibrate.setName(R.string.vibrate)
        // Call vibrate only writes its pref. No AppNotificationManager refresh is requested for
        // it.
        lytCallVibrate.setOnCheckedChangeListener { compoundButton, b -> Prefs.setBoolPref("pref_call_vibrate", b) }
        lytCallVibrate.setOnClickListener { lytCallVibrate.toggle() }

        val divider5 = View(this)
        voiceLinear.addView(divider5, divider2)
        divider5.setBackgroundColor(theme.getColor("key_dividerGrey"))

        lytCallSound = RowSettingsItem(this, false)
        voiceLinear.addView(lytCallSound, ViewUtils.linearMatchWrap())
        lytCallSound.setName(R.string.ringtone)
        // Unlike the other sound rows, this opens the picker for TYPE_RINGTONE, so the list and
        // the Default entry are ringtones rather than notification sounds.
        lytCallSound.setOnClickListener { getNotifySound(callRingtone, REQ_CALL, RingtoneManager.TYPE_RINGTONE) }

        val callInfo = TextView(this)
        mainLinear.addView(callInfo, ViewUtils.linearMatchWrap())
        callInfo.typeface = font
        callInfo.visibility = View.GONE

        callInfo.setTextColor(theme.getColor("key_greyColor"))
        callInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        callInfo.setPadding(ViewUtils.getDescPadding(), dp5, ViewUtils.getDescPadding(),
            dp10)

        val othersCard = CardView(this)
        mainLinear.addView(othersCard, cLp)
        // The others card is added and fully built but stays GONE, so the battery row is created
        // and set without being shown.
        othersCard.visibility = View.GONE

        othersCard.radius = ViewUtils.getCardRadius()
        othersCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        othersCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val othersLinear = LinearLayout(this)
        othersCard.addView(othersLinear, ViewUtils.cardMatchWrap())
        othersLinear.orientation = LinearLayout.VERTICAL

        val othersTv = TextView(this)
        othersLinear.addView(othersTv, ViewUtils.linearMatchWrap())
        othersTv.typeface = font
        othersTv.setText(R.string.others)
        othersTv.setTextColor(theme.getColor("key_primaryColor"))
        othersTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        othersTv.setPadding(dp20, AndroidUtils.dp(5f), dp20, 0)

        lytBatteryIgnore = RowSettingsItem(this, true)
        othersLinear.addView(lytBatteryIgnore, ViewUtils.linearMatchWrap())
        lytBatteryIgnore.setName(R.string.ignore_battery_opt)
        lytBatteryIgnore.setSubText(R.string.ignore_battery_opt_text)
        lytBatteryIgnore.showSubTitle(true)
        lytBatteryIgnore.setOnClickListener { lytBatteryIgnore.toggle() }

        // On M and newer the switch is seeded from PowerManager, so it shows whether the system
        // really exempts this package. Older versions have no such API and fall back to the stored
        // pref, which is false by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                lytBatteryIgnore.setChecked(true)
            } else {
                lytBatteryIgnore.setChecked(false)
            }
        } else {
            lytBatteryIgnore.setChecked(Prefs.getBoolPref("pref_battery_ignore", false))
        }

        // The listener is attached only after the initial setChecked calls above, so seeding the
        // switch cannot reach it and start a settings screen on load.
        lytBatteryIgnore.setOnCheckedChangeListener { compoundButton, b ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val intent = Intent()
                    // Turning the switch on opens the system request dialog for this package
                    // through the package: URI. Turning it off opens the general
                    // battery-optimisation list.
                    if (b) {
                        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        intent.data = Uri.parse("package:$packageName")
                    } else {
                        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If no activity can handle the intent, the choice is saved in
                    // pref_battery_ignore instead.
                    Prefs.setBoolPref("pref_battery_ignore", b)
                }
            } else {
                Prefs.setBoolPref("pref_battery_ignore", b)
            }
        }

        val resetCard = CardView(this)
        // A new LayoutParams with a 20dp top margin is assigned for the reset card. The earlier
        // instance is left untouched.
        cLp = ViewUtils.linearMatchWrap()
        cLp.setMargins(ViewUtils.getCardMargin(), dp20, ViewUtils.getCardMargin(), 0)
        mainLinear.addView(resetCard, cLp)
        resetCard.radius = ViewUtils.getCardRadius()
        resetCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        resetCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val resetLinear = LinearLayout(this)
        resetCard.addView(resetLinear, ViewUtils.cardMatchWrap())
        resetLinear.orientation = LinearLayout.VERTICAL

        val lytResetSettings = RowSettingsItem(this, false)
        resetLinear.addView(lytResetSettings, ViewUtils.linearMatchWrap())
        lytResetSettings.setName(R.string.reset_notify_settings)
        lytResetSettings.tvName.setTextColor(ContextCompat.getColor(this,
                R.color.red_color))
        lytResetSettings.tvSubText.visibility = View.VISIBLE
        lytResetSettings.setOnClickListener {
            val builder = AlertDialog.Builder(this, Theme.dialogTheme)
            builder.setMessage(R.string.reset_notify_settings_dial)
            builder.setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, i: Int -> dialogInterface.cancel() }
            // Order matters here: resetNotifySettings writes the default prefs first, and
            // setValues then reads them back into every row and sound subtext.
            builder.setPositiveButton(R.string.reset) { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
                resetNotifySettings()
                setValues()
            }
            builder.create().show()
        }

        val logoutInfo = TextView(this)
        // Another fresh LayoutParams gives the description below the reset card a 10dp bottom
        // margin.
        cLp = ViewUtils.linearMatchWrap()
        cLp.setMargins(0, 0, 0, dp10)
        mainLinear.addView(logoutInfo, cLp)
        logoutInfo.typeface = font
        logoutInfo.setText(R.string.reset_notify_settings_desc)
        logoutInfo.setTextColor(theme.getColor("key_greyColor"))
        logoutInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        logoutInfo.setPadding(ViewUtils.getDescPadding(), dp5, ViewUtils.getDescPadding(),
            dp10)

        // This must stay after every row is built. setValues touches all the lateinit rows and
        // would throw if any were still unassigned.
        setValues()
    }

    /**
     * Opens the system ringtone picker for sounds of the given type (notification sounds unless
     * told otherwise) with that type's "Default" offered. notifyUri preselects the current choice.
     * The reply arrives in onActivityResult under reqCode. If no picker activity exists, the
     * exception is logged and nothing else happens.
     */
    private fun getNotifySound(notifyUri: Uri?, reqCode: Int, type: Int = RingtoneManager.TYPE_NOTIFICATION) {
        try {
            val tmpIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
            tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    RingtoneManager.getDefaultUri(type))
            tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, notifyUri)
            startActivityForResult(tmpIntent, reqCode)
        } catch (e: Exception) {
            Log.e(TAG, "getNotifySound: ", e)
        }
    }

    /**
     * Loads every switch from its pref, then resolves the sound URIs and their titles away from
     * the UI thread. The defaults used here match what resetNotifySettings writes; for example,
     * pref_in_app_vibrate is false in both and the other switches are true.
     */
    private fun setValues() {
        dmAlert.setChecked(Prefs.getBoolPref("pref_chat_alert", true))
        dmPreview.setChecked(Prefs.getBoolPref("pref_chat_preview", true))
        dmVibrate.setChecked(Prefs.getBoolPref("pref_chat_vibrate", true))

        groupAlert.setChecked(Prefs.getBoolPref("pref_group_chat_alert", true))
        groupPreview.setChecked(Prefs.getBoolPref("pref_group_chat_preview", true))
        groupVibrate.setChecked(Prefs.getBoolPref("pref_group_chat_vibrate", true))

        channelAlert.setChecked(Prefs.getBoolPref("pref_chan_chat_alert", true))
        channelPreview.setChecked(Prefs.getBoolPref("pref_chan_chat_preview", true))
        channelVibrate.setChecked(Prefs.getBoolPref("pref_chan_chat_vibrate", true))

        lytInAppAlert.setChecked(Prefs.getBoolPref("pref_in_app_alert", true))
        lytInAppPreview.setChecked(Prefs.getBoolPref("pref_in_app_preview", true))
        lytInAppVibrate.setChecked(Prefs.getBoolPref("pref_in_app_vibrate", false))

        lytCallVibrate.setChecked(Prefs.getBoolPref("pref_call_vibrate", true))

        // The sound lookups run on MainController.stageQueue. The fields are written there and
        // read later inside the runOnUiThread block that the same runnable posts at its end.
        MainController.stageQueue.postRunnable {
            try {
                // When no sound was ever stored, the fallback is the string form of the system
                // default notification URI. Parsing it back gives that same URI, so the picker
                // then preselects its Default entry.
                val dmRing = Prefs.getStringPref("pref_chat_sound",
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                dmNotify = Uri.parse(dmRing)
                currentDmRing = RingtoneManager.getRingtone(this, dmNotify)

                val groupRing = Prefs.getStringPref("pref_group_chat_sound",
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                groupNotify = Uri.parse(groupRing)
                currentGroupRing = RingtoneManager.getRingtone(this, groupNotify)

                val channelRing = Prefs.getStringPref("pref_chan_chat_sound",
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                channelNotify = Uri.parse(channelRing)
                currentChannelRing = RingtoneManager.getRingtone(this, channelNotify)

                // The call ringtone falls back to the system default ringtone URI instead of the
                // notification one.
                val callRing = Prefs.getStringPref("pref_call_ringtone",
                        Settings.System.DEFAULT_RINGTONE_URI.toString())
                callRingtone = Uri.parse(callRing)
                if (callRingtone != null) currentRingtoneCall =
                    RingtoneManager.getRingtone(this, callRingtone)
            } catch (e: Exception) {
                // An exception stops the lookups that follow it. The UI block below still runs and
                // sets subtexts only for the Ringtones that were already resolved.
                Log.e(TAG, "setValues: ", e)
            }

            runOnUiThread {
                // The activity may have finished while the background work ran. In that case no
                // views are touched.
                if (!isFinishing && !isDestroyed) {
                    try {
                        if (currentDmRing != null)
                            // getTitle is called inside the try so that a failure to read one
                            // title is logged instead of crashing the screen.
                            dmSound.setSubText(currentDmRing?.getTitle(this))

                        if (currentGroupRing != null)
                            groupSound.setSubText(currentGroupRing?.getTitle(this))

                        if (currentChannelRing != null)
                            channelSound.setSubText(currentChannelRing?.getTitle(this))

                        if (currentRingtoneCall != null)
                            lytCallSound.setSubText(currentRingtoneCall?.getTitle(this))
                    } catch (e: Exception) {
                        Logger.log("NotificationActivity", e)
                    }
                }
            }
        }
    }

    /**
     * Only RESULT_OK replies are handled. Cancelling the picker, or receiving a request code not
     * listed here, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CALL) {
                // EXTRA_RINGTONE_PICKED_URI is null when the user picks Silent. The field is then
                // set to null, but the pref and the subtext stay unchanged because of the null
                // check below.
                callRingtone = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val currentCallRing = RingtoneManager.getRingtone(this, callRingtone)
                if (callRingtone != null) {
                    lytCallSound.setSubText(currentCallRing.getTitle(this))
                    Prefs.setStringPref("pref_call_ringtone", callRingtone.toString())
                }
            } else if (requestCode == REQ_DM) {
                dmNotify = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // This local shadows the field of the same name. The field keeps the value
                // setValues gave it, and only this subtext uses the new Ringtone.
                val currentDmRing = RingtoneManager.getRingtone(this, dmNotify)

                if (dmNotify != null) {
                    dmSound.setSubText(currentDmRing.getTitle(this))
                    // The URI is stored as its string form, which setValues later turns back into
                    // a Uri with Uri.parse. On O and newer the dm settings are then refreshed.
                    Prefs.setStringPref("pref_chat_sound", dmNotify.toString())

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        AppNotificationManager.getInstance()
                            .updateDmNotifySettings()
                }
            } else if (requestCode == REQ_GROUP) {
                groupNotify = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val currentGroupRing = RingtoneManager.getRingtone(this, groupNotify)

                if (groupNotify != null) {
                    groupSound.setSubText(currentGroupRing.getTitle(this))
                    Prefs.setStringPref("pref_group_chat_sound", groupNotify.toString())

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        AppNotificationManager.getInstance()
                            .updateGroupNotifySettings()
                }
            } else if (requestCode == REQ_CHANNEL) {

                channelNotify = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val currentChannelRing = RingtoneManager.getRingtone(this, channelNotify)

                if (channelNotify != null) {
                    channelSound.setSubText(currentChannelRing.getTitle(this))
                    Prefs.setStringPref("pref_chan_chat_sound", channelNotify.toString())

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        AppNotificationManager.getInstance()
                            .updateChannelNotifySettings()
                }
            }
        }
    }

    /**
     * Writes the default value back to every pref this screen controls, plus pref_contact_joined.
     * The three notification sound prefs are written as null rather than set to a URI, and
     * pref_call_ringtone and pref_battery_ignore are not written here. The screen shows the new
     * values only after the caller runs setValues.
     */
    private fun resetNotifySettings() {
        Prefs.setStringPref("pref_chat_sound", null)
        Prefs.setBoolPref("pref_chat_alert", true)
        Prefs.setBoolPref("pref_chat_preview", true)
        Prefs.setBoolPref("pref_chat_vibrate", true)
        Prefs.setStringPref("pref_group_chat_sound", null)
        Prefs.setBoolPref("pref_group_chat_alert", true)
        Prefs.setBoolPref("pref_group_chat_preview", true)
        Prefs.setBoolPref("pref_group_chat_vibrate", true)

        Prefs.setStringPref("pref_chan_chat_sound", null)
        Prefs.setBoolPref("pref_chan_chat_alert", true)
        Prefs.setBoolPref("pref_chan_chat_preview", true)
        Prefs.setBoolPref("pref_chan_chat_vibrate", true)

        Prefs.setBoolPref("pref_in_app_alert", true)
        Prefs.setBoolPref("pref_in_app_preview", true)
        Prefs.setBoolPref("pref_in_app_vibrate", false)

        Prefs.setBoolPref("pref_call_vibrate", true)
        Prefs.setBoolPref("pref_contact_joined", true)
    }
}
