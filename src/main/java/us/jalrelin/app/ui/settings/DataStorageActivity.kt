/*
 * Builds a data-and-storage settings screen entirely in code: a scrolling column of three cards
 * (automatic media download, auto-play, others) followed by a description line. Each download row
 * (photos, videos, documents) is backed by a two-element BooleanArray, index 0 for Wi-Fi and 1 for
 * mobile, read from the current account's prefs in onCreate. The same array object is captured by
 * the row's click listener, so when showDialog's OK handler or the reset action mutates it in
 * place, later dialogs open with the updated ticks. setState turns an array into the row's summary
 * text. The switch rows and the GIF filter write their prefs as soon as the value changes, and
 * onDestroy dismisses any dialog still on screen.
 */
package us.jalrelin.app.ui.settings

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.chatui.GifContentType
import nexus.chatui.gifAutoPlay
import nexus.chatui.gifContent
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.util.FieldKey

import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.ui.widgets.rows.RowSettingsItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class DataStorageActivity : BaseActivity() {

    companion object {
        val TAG: String = DataStorageActivity::class.java.simpleName
    }

    private lateinit var rowVideo: RowProfileItem
    private lateinit var rowPhoto: RowProfileItem
    private lateinit var rowAudio: RowProfileItem
    private lateinit var rowFile: RowProfileItem
    /**
     * Holds the latest dialog built by showDialog so onDestroy can dismiss it; each call
     * overwrites it, so only the most recent dialog is tracked here.
     */
    private var downloadDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val typeface = AppUtils.getFont()
        val padding10 = AndroidUtils.dp(10f)
        val padding20 = AndroidUtils.dp(20f)

        val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        // Makes the column at least as tall as the viewport even when the cards are shorter than
        // the screen.
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView, ViewUtils.frameMatchMatch())
        setActivityTitle(getString(R.string.data_storage), true)

        val mainLinear = LinearLayout(this)
        mainLinear.setPadding(0, padding10, 0, 0)
        scrollView.addView(mainLinear, ViewUtils.linearMatchMatch())
        mainLinear.orientation = LinearLayout.VERTICAL

        val cardLp = ViewUtils.linearMatchWrap()
        // The cards share these params; LinearLayout does not collapse margins, so two consecutive
        // cards end up 20dp apart (10dp bottom plus 10dp top).
        cardLp.setMargins(ViewUtils.getCardMargin(), padding10, ViewUtils.getCardMargin(), padding10)

        // Dividers are 1 pixel high, not 1dp, and are indented 20dp on the left to line up with
        // the rows' 20dp text padding.
        val dvLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        dvLp.setMargins(padding20, 0, 0, 0)

        val storageCard = CardView(this)
        mainLinear.addView(storageCard, cardLp)
        storageCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        storageCard.radius = ViewUtils.getCardRadius()
        storageCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val storageLyt = LinearLayout(this)
        storageCard.addView(storageLyt, ViewUtils.cardMatchWrap())
        storageLyt.orientation = LinearLayout.VERTICAL

        val storageTv = TextView(this)
        storageLyt.addView(storageTv, ViewUtils.linearMatchWrap())
        storageTv.typeface = typeface
        storageTv.setText(R.string.automatic_media_download)
        storageTv.setTextColor(theme.getColor("key_primaryColor"))
        storageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        storageTv.setPadding(padding20, AndroidUtils.dp(5f), padding20, 0)

        // Photos default to true when the pref was never set; the !! throws a NullPointerException
        // if there is no current account.
        val photo = booleanArrayOf(
            NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.autoDownPhotoWiFi, true),
            NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.autoDownPhotoMobile, true)
        )
        rowPhoto = RowProfileItem(this)
        rowPhoto.setName(R.string.photos)
        rowPhoto.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowPhoto.image.visibility = View.GONE
        // Fills the row's summary before it is shown; the same call runs again after every change
        // to the array.
        setState(rowPhoto, photo)
        storageLyt.addView(rowPhoto, ViewUtils.linearMatchWrap())
        // Type 2 selects the photo branch in showDialog; the title resource matches the row name.
        rowPhoto.setOnClickListener { showDialog(2, photo, R.string.photos) }

        val phDv = View(this)
        storageLyt.addView(phDv, dvLp)
        phDv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val video = booleanArrayOf(
            NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.autoDownVideoWiFi, true),
            NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.autoDownVideoMobile, true)
        )
        rowVideo = RowProfileItem(this)
        rowVideo.setName(R.string.videos)
        rowVideo.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowVideo.image.visibility = View.GONE
        setState(rowVideo, video)
        storageLyt.addView(rowVideo, ViewUtils.linearMatchWrap())
        rowVideo.setOnClickListener { showDialog(3, video, R.string.videos) }

        val vdDv = View(this)
        storageLyt.addView(vdDv, dvLp)
        vdDv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        // Documents default to false, unlike photos and videos; these are the same values the
        // reset action restores.
        val file = booleanArrayOf(
            NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.autoDownFileWiFi, false),
            NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.autoDownFileMobile, false)
        )
        rowFile = RowProfileItem(this)
        rowFile.setName(R.string.document)
        rowFile.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowFile.image.visibility = View.GONE
        setState(rowFile, file)
        storageLyt.addView(rowFile, ViewUtils.linearMatchWrap())
        // Type 9 picks the file prefs; the dialog title uses R.string.files while the row itself
        // shows R.string.document.
        rowFile.setOnClickListener { showDialog(9, file, R.string.files) }

        val flDv = View(this)
        storageLyt.addView(flDv, dvLp)
        flDv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val tvReset = TextView(this)
        storageLyt.addView(tvReset, ViewUtils.linearMatchWrap())
        tvReset.setPadding(padding20, padding10, padding20, padding10)
        tvReset.setText(R.string.reset_auto_download)
        tvReset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tvReset.setTextColor(theme.getColor("key_primaryColor"))
        tvReset.setBackgroundResource(ViewUtils.selectableResId(this))
        // Each also stores the value into the captured array and then passes it on to setBoolPref,
        // so the prefs and the in-memory arrays stay equal. A dialog opened after a reset
        // therefore starts from the reset ticks.
        tvReset.setOnClickListener {
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownFileWiFi, false.also { file[0] = it })
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownFileMobile, false.also { file[1] = it })
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownPhotoWiFi, true.also { photo[0] = it })
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownPhotoMobile, true.also { photo[1] = it })
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownVideoWiFi, true.also { video[0] = it })
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownVideoMobile, true.also { video[1] = it })
            // Gives photos and videos the Wi-Fi-and-mobile summary and documents the never
            // summary, since their arrays are now [true, true] and [false, false].
            setState(rowFile, file)
            setState(rowVideo, video)
            setState(rowPhoto, photo)
        }

        val autoPlayCard = CardView(this)
        mainLinear.addView(autoPlayCard, cardLp)
        autoPlayCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        autoPlayCard.radius = ViewUtils.getCardRadius()
        autoPlayCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val autoLyt = LinearLayout(this)
        autoPlayCard.addView(autoLyt, ViewUtils.cardMatchWrap())
        autoLyt.orientation = LinearLayout.VERTICAL

        val autoPlayTv = TextView(this)
        autoLyt.addView(autoPlayTv, ViewUtils.linearMatchWrap())
        autoPlayTv.typeface = typeface
        autoPlayTv.setText(R.string.auto_play)
        autoPlayTv.setTextColor(theme.getColor("key_primaryColor"))
        autoPlayTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        autoPlayTv.setPadding(padding20, AndroidUtils.dp(5f), padding20, 0)

        val rowAutoPlay = RowSettingsItem(this, true)
        autoLyt.addView(rowAutoPlay, ViewUtils.linearMatchWrap())
        rowAutoPlay.setName(R.string.gifs)
        // Unlike the download rows, a missing account falls back to checked, and writes are then
        // silently skipped by the safe call.
        rowAutoPlay.setChecked(NCPCore.instance.currentAccount?.getBoolPref(FieldKey.gifAutoPlay, true) ?: true)
        rowAutoPlay.setOnCheckedChangeListener { _, newState ->
            NCPCore.instance.currentAccount?.setBoolPref(FieldKey.gifAutoPlay, newState)
        }
        // A tap anywhere on the row toggles the switch, which fires the listener above, so the new
        // value is saved at once.
        rowAutoPlay.setOnClickListener { rowAutoPlay.toggle() }

        // Other Settings
        val otherCard = CardView(this)
        mainLinear.addView(otherCard, cardLp)
        otherCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        otherCard.radius = ViewUtils.getCardRadius()
        otherCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val otherLyt = LinearLayout(this)
        otherCard.addView(otherLyt, ViewUtils.cardMatchWrap())
        otherLyt.orientation = LinearLayout.VERTICAL

        val otherTv = TextView(this)
        otherLyt.addView(otherTv, ViewUtils.linearMatchWrap())
        otherTv.typeface = typeface
        otherTv.setText(R.string.others)
        otherTv.setTextColor(theme.getColor("key_primaryColor"))
        otherTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        otherTv.setPadding(padding20, AndroidUtils.dp(5f), padding20, 0)

        val rowSaveGallery = RowSettingsItem(this, true)
        otherLyt.addView(rowSaveGallery, ViewUtils.linearMatchWrap())
        rowSaveGallery.setName(R.string.save_to_gallery_text)
        rowSaveGallery.setChecked(NCPCore.instance.currentAccount!!.getBoolPref(FieldKey.saveMediaToGallery, false))
        rowSaveGallery.setOnCheckedChangeListener { _, newState ->
            NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.saveMediaToGallery, newState)
            // Runs only after the new value has been stored.
            ChatUiUtils.checkSaveToGalleryFiles()
        }
        rowSaveGallery.setOnClickListener { rowSaveGallery.toggle() }

        val svDv = View(this)
        otherLyt.addView(svDv, dvLp)
        svDv.setBackgroundColor(theme.getColor("key_dividerGrey"))

        // Falls back to "medium" both when no account exists and when the pref is unset.
        val contentPref = NCPCore.instance.currentAccount?.getStringPref(FieldKey.gifContent, "medium") ?: "medium"
        // Menu items are built from this list in the same order, so a picked position indexes
        // straight back into it.
        val allContent = GifContentType.all
        val rowGifContent = RowProfileItem(this)
        rowGifContent.setName(getString(R.string.gif_content_filter))
        rowGifContent.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        // Shows the stored choice when the screen opens; an id not known to getContentName shows
        // the app name.
        rowGifContent.valueTv.text = getContentName(contentPref)
        rowGifContent.image.visibility = View.GONE
        otherLyt.addView(rowGifContent, ViewUtils.linearMatchWrap())

        rowGifContent.setOnClickListener {
            val items: ArrayList<SelectMenuItem> = ArrayList()
            for (name in allContent) {
                items.add(SelectMenuItem(getContentName(name)))
            }

            val bottomSheet = SelectMenuSheet(this, getString(R.string.gif_content_filter), items, false)
            bottomSheet.setDescription(getString(R.string.gif_filter_desc))
            // The label is updated even when there is no account, although the safe call then
            // stores nothing.
            bottomSheet.showDialog { position ->
                val newContent = allContent[position]
                NCPCore.instance.currentAccount?.setStringPref(FieldKey.gifContent, newContent)
                rowGifContent.valueTv.text = getContentName(newContent)
            }
        }

        // Desc TextView
        val tvSaveInfo = TextView(this)
        mainLinear.addView(tvSaveInfo, ViewUtils.linearMatchWrap())
        tvSaveInfo.typeface = typeface
        tvSaveInfo.setText(R.string.auto_save_desc)
        tvSaveInfo.setTextColor(theme.getColor("key_greyColor"))
        tvSaveInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Padding at the bottom only, so the text sits directly under the last card's 10dp bottom
        // margin.
        tvSaveInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), padding10)
    }

    /**
     * Maps a stored content id to its display label, for example "low" to R.string.gif_low; any
     * other id falls back to R.string.app_name.
     */
    private fun getContentName(idName: String): String {
        val id = when (idName) {
            "medium" -> R.string.gif_medium
            "low" -> R.string.gif_low
            "off" -> R.string.gif_off
            "high" -> R.string.gif_high
            else -> R.string.app_name
        }
        return getString(id)
    }

    override fun onResume() {
        // The flag is set before recreating, so the recreated instance sees it as true in its own
        // onResume and does not recreate again unless other code clears it.
        if (MainController.reCreate && !AppearanceActivity.settingRecreated) {
            AppearanceActivity.settingRecreated = true
            AppUtils.recreate(this, true)
        }
        // The base onResume runs after the recreate check.
        super.onResume()
    }

    /**
     * The states array is the one captured by the row's click listener. Ticks go to a copy, which
     * is written back into it only when OK is pressed. messageType picks which pair of prefs
     * OK writes: 2 photos, 3 videos, 9 files, matching the calls in onCreate.
     */
    private fun showDialog(messageType: Int, states: BooleanArray, title: Int) {
        // The order of the labels matches the array indices: 0 is Wi-Fi and 1 is mobile.
        val names = arrayOf(getString(R.string.auto_download_wifi), getString(R.string.auto_download_mobile))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        // Dialog ticks land in this copy only, so Cancel or dismissing the dialog leaves the
        // caller's array unchanged.
        val checked = states.copyOf()
        builder.setMultiChoiceItems(names, checked) { _, i, b ->
            checked[i] = b
        }
        builder.setPositiveButton(R.string.ok) { dialogInterface, _ ->
            dialogInterface.dismiss()
            // Copies into the caller's array object rather than replacing it, so the row listener
            // and the reset action keep seeing the updated values.
            checked.copyInto(states)
            // For a type that matches no branch, the array is still updated, but no pref is
            // written and no summary is refreshed.
            when (messageType) {
                2 -> {
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownPhotoWiFi, states[0])
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownPhotoMobile, states[1])
                    setState(rowPhoto, states)
                }
                3 -> {
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownVideoWiFi, states[0])
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownVideoMobile, states[1])
                    setState(rowVideo, states)
                }
                4 -> {
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownAudioWiFi, states[0])
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownAudioMobile, states[1])
                    setState(rowAudio, states)
                }
                9 -> {
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownFileWiFi, states[0])
                    NCPCore.instance.currentAccount!!.setBoolPref(FieldKey.autoDownFileMobile, states[1])
                    setState(rowFile, states)
                }
            }
        }
        // Cancel only closes the dialog; the edited copy is discarded.
        builder.setNegativeButton(R.string.cancel) { dialogInterface, _ ->
            dialogInterface.cancel()
        }
        val alertDialog = builder.create()
        // Stored so onDestroy can dismiss it if the activity ends while the dialog is still open.
        downloadDialog = alertDialog
        alertDialog.show()
    }

    /**
     * Builds the summary from the first two entries, so the array needs at least two elements.
     * [true, false] gives the Wi-Fi label, [false, true] the mobile label, [true, true] gives
     * "Wi-Fi and mobile" (using the R.string.and word), and [false, false] leaves the string
     * empty, which becomes R.string.never.
     */
    private fun setState(row: RowProfileItem, states: BooleanArray) {
        var state = ""
        if (states[0]) state = getString(R.string.auto_download_wifi)
        if (states[1]) {
            state = if (states[0]) "$state ${getString(R.string.and)} ${getString(R.string.auto_download_mobile)}"
            else getString(R.string.auto_download_mobile)
        }
        row.setText(if (TextUtils.isEmpty(state)) getString(R.string.never) else state)
    }

    override fun onDestroy() {
        // Dismisses still-showing dialogs before the activity goes away.
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
        // The safe call covers the case where showDialog was never called and downloadDialog is
        // still null.
        if (downloadDialog?.isShowing == true) downloadDialog?.dismiss()
        super.onDestroy()
    }
}
