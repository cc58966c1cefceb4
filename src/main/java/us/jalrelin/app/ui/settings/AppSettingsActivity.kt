/*
 * Builds the settings screen in code as a scroll view holding three cards (privacy and sync,
 * auto-download, account) and a version line. Rows open other activities, resync chats, or delete
 * and resync contacts on IO coroutines, and their results come back on the main thread to update
 * dialogs and toasts. The auto-download choices are read from the current account's prefs into
 * two-element Wi-Fi/mobile arrays in onCreate, edited through showDialog, and then saved and shown
 * in the row text by setState. The contactsSynced and chatSynced flags keep one activity instance
 * from repeating a completed sync. Contact resync needs the read-contacts permission and continues
 * either from the dialog's OK button or from onActivityResult.
 */
package us.jalrelin.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.AppPermissionUtils.checkReadContactPermission
import nexus.appui.utils.AppPermissionUtils.hasReadContactPermission
import nexus.appui.utils.ViewUtils.cardMatchWrap
import nexus.appui.utils.ViewUtils.frameMatchMatch
import nexus.appui.utils.ViewUtils.linearMatchMatch
import nexus.appui.utils.ViewUtils.linearMatchWrap
import nexus.appui.utils.ViewUtils.showErrorDialog
import nexus.chat.getChatKit
import nexus.chatui.utils.ContactUtils
import nexus.contact.getContactKit
import nexus.core.NCPCore
import nexus.core.util.FieldKey

import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.ui.settings.account.DeleteAccountActivity
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils.dp
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.AppUtils.toast

class AppSettingsActivity : BaseActivity() {

    /**
     * Set only by syncContacts. Once it is true, the delete-contacts row shows a toast instead of
     * deleting again. A new instance, for example after recreate, starts at false.
     */
    private var contactsSynced = false
    /**
     * Set to true only when deleteAllAndSyncChannels returns true. A false result leaves it unset,
     * so the row can be tapped again to retry.
     */
    var chatSynced = false

    /**
     * These rows are fields because the OK handler in showDialog refreshes their text after
     * onCreate has returned. They are assigned only in onCreate, so showDialog relies on onCreate
     * having run.
     */
    private lateinit var rowPhoto: RowProfileItem
    private lateinit var rowVideo: RowProfileItem
    private lateinit var rowFile: RowProfileItem
    private lateinit var rowAudio: RowProfileItem

    /**
     * Passed to checkReadContactPermission and matched again in onActivityResult, so the sync can
     * resume once the user answers.
     */
    val CONTACT_PERM_CODE = 9595
    private val bag = CompositeDisposable()

    /**
     * Inside the apply blocks and listener lambdas, `this` refers to the view or dialog builder
     * being configured. This alias gives those lambdas a plain reference to the activity for
     * intents, dialogs and lifecycle checks.
     */
    private val activity: Activity = this

    /**
     * Views are added top to bottom, so the order of the addView calls is the order on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val typeface = AppUtils.getFont()

        val pad10 = dp(10f)
        val pad5 = dp(5f)

        val scrollView = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            // Fill-viewport stretches mainLinear to at least the screen height when the content is
            // shorter than the screen.
            isFillViewport = true
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        setContentView(scrollView, frameMatchMatch())

        setActivityTitle(resources.getString(R.string.settings), true)

        val mainLinear = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        scrollView.addView(mainLinear, linearMatchMatch())

        val privacyCard = CardView(this).apply {
            // dp returns an integer pixel count here, and cardElevation takes a float, hence the
            // conversion.
            cardElevation = dp(1f).toFloat()
            setCardBackgroundColor(theme.getColor("key_blockView"))
        }

        // The pad10 top margin separates this card from whatever sits above it. The storage and
        // account cards use the same margin.
        mainLinear.addView(privacyCard, linearMatchWrap().apply {
            setMargins(0, pad10, 0, 0)
        })

        val privacyLyt = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        privacyCard.addView(privacyLyt, cardMatchWrap())

        val privacyTv = TextView(this).apply {
            setTypeface(typeface)
            setText(R.string.contact_desc)
            setTextColor(theme.getColor("key_primaryColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(pad10, dp(5f), pad10, 0)
        }
        privacyLyt.addView(privacyTv, linearMatchWrap())

        val rowSessions = RowProfileItem(this).apply {
            setName(R.string.active_sessions)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setText(R.string.view)
            setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        SessionsActivity::class.java
                    )
                )
            }
        }
        privacyLyt.addView(rowSessions, linearMatchWrap())

        privacyLyt.addView(View(this).apply {
            // This divider is 1 pixel high, because LayoutParams sizes are in pixels. It spans the
            // full width except for a pad10 inset on the left, and it separates two adjacent rows.
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        val rowContacts = RowProfileItem(this).apply {
            setName(R.string.contacts)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setText(R.string.tune)
        }
        privacyLyt.addView(rowContacts, linearMatchWrap())

        privacyLyt.addView(View(this).apply {
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        // Clears all channels and syncs them again. When isCoreConnected returns false, this
        // listener does nothing further.
        val rowReSync = RowProfileItem(this).apply {
            setName(getString(R.string.sync_chats))
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setOnClickListener {
                if (AppUtils.isCoreConnected(activity)) {
                    if (chatSynced.not()) {
                        progressDialog.show()
                        // The core call runs on Dispatchers.IO. The result is handled on Main
                        // because dismissing the progress dialog and showing a toast must happen
                        // on the UI thread. Each tap creates its own scope.
                        CoroutineScope(Dispatchers.IO).launch {
                            val result = NCPCore.getInstance().getChatKit().channel.deleteAllAndSyncChannels()
                            withContext(Dispatchers.Main) {
                                // Both branches dismiss the progress dialog. Only success sets
                                // chatSynced, so a later tap shows the "chats synced" toast
                                // instead of starting again.
                                if (result) {
                                    progressDialog.dismiss()
                                    chatSynced = true
                                    toast(activity, R.string.chat_sync_started)
                                } else {
                                    progressDialog.dismiss()
                                }
                            }
                        }
                    } else {
                        toast(activity, R.string.chats_synced)
                    }
                }
            }
        }
        privacyLyt.addView(rowReSync, linearMatchWrap())

        privacyLyt.addView(View(this).apply {
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        // Deletes the account's contacts through the core, then clears the local snapshot and
        // offers to sync the device contacts again.
        val rowDeleteContacts = RowProfileItem(this).apply {
            setName(R.string.delete_sync_contacts)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setOnClickListener {
                if (AppUtils.isCoreConnected(activity)) {
                    if (!contactsSynced) {
                        progressDialog.show()
                        CoroutineScope(Dispatchers.IO).launch {
                            val result =
                                NCPCore.getInstance().getContactKit().controller.deleteAllContacts()
                            withContext(Dispatchers.Main) {
                                if (result) {
                                    // The snapshot is cleared before the lifecycle check, so local
                                    // data follows the deletion even if the screen has already
                                    // closed.
                                    ContactUtils.deleteSavedContactsSnapshot()
                                    // A finishing or destroyed activity has no window to host a
                                    // dialog. Showing one would throw, so the coroutine stops here
                                    // and does not touch the dialogs.
                                    if (activity.isFinishing || activity.isDestroyed) return@withContext
                                    progressDialog.dismiss()

                                    val b = AlertDialog.Builder(activity, Theme.dialogTheme).apply {
                                        setMessage(R.string.contacts_deleted_dialog)
                                        setNegativeButton(R.string.cancel) { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        // If checkReadContactPermission returns true, the sync
                                        // starts at once. Otherwise no sync happens here, and it
                                        // can resume in onActivityResult under CONTACT_PERM_CODE.
                                        setPositiveButton(R.string.ok) { _, _ ->
                                            if (checkReadContactPermission(
                                                    activity,
                                                    CONTACT_PERM_CODE
                                                )
                                            ) {
                                                syncContacts()
                                            }
                                        }
                                    }
                                    // Kept in the dialog field so that onDestroy can dismiss it if
                                    // it is still showing.
                                    dialog = b.create()
                                    dialog?.show()
                                } else {
                                    // On failure an error dialog asks the user to retry.
                                    // contactsSynced stays false, so the row remains usable.
                                    if (activity.isFinishing || activity.isDestroyed) return@withContext
                                    progressDialog.dismiss()
                                    showErrorDialog(
                                        activity, null,
                                        getString(nexus.chatui.R.string.request_error_repeat),
                                        false
                                    )
                                }
                            }
                        }
                    } else {
                        // Once syncContacts has run in this instance, every later tap shows only
                        // this long toast.
                        Toast.makeText(
                            activity,
                            getString(R.string.you_synced_contacts),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        privacyLyt.addView(rowDeleteContacts, linearMatchWrap())

        privacyLyt.addView(View(this).apply {
            // This divider and the password row below start GONE, so they take no space. Making
            // both visible would show them as a normal row pair.
            visibility = View.GONE
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        val rowSetPassword = RowProfileItem(this).apply {
            visibility = View.GONE
            setName(R.string.set_password)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            this.image.visibility = View.GONE
            setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        StartSetPasswordActivity::class.java
                    )
                )
            }
        }
        privacyLyt.addView(rowSetPassword, linearMatchWrap())

        // This grey note sits under the privacy card in mainLinear, not inside the card.
        val tvPravInfo = TextView(this).apply {
            setTypeface(typeface)
            setText(R.string.sessions_desc)
            setTextColor(theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(pad10, pad5, pad10, pad10)
        }
        mainLinear.addView(tvPravInfo, linearMatchWrap())

        val storageCard = CardView(this).apply {
            cardElevation = dp(1f).toFloat()
            setCardBackgroundColor(theme.getColor("key_blockView"))
        }
        mainLinear.addView(storageCard, linearMatchWrap().apply {
            setMargins(0, pad10, 0, 0)
        })

        val storageLyt = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        storageCard.addView(storageLyt, cardMatchWrap())

        val storageTv = TextView(this).apply {
            setTypeface(typeface)
            setText(R.string.date_and_storage)
            setTextColor(theme.getColor("key_primaryColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(pad10, dp(5f), pad10, 0)
        }
        storageLyt.addView(storageTv, linearMatchWrap())

        // Index 0 is Wi-Fi and index 1 is mobile, matching the dialog items
        val photo = BooleanArray(2).apply {
            // A default of true means that an account without a stored pref auto-downloads photos
            // on both Wi-Fi and mobile. The video, file and audio arrays below use the same
            // default.
            this[0] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownPhotoWiFi,
                    true
                )
            this[1] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownPhotoMobile,
                    true
                )
        }
        rowPhoto = RowProfileItem(this).apply {
            setName(R.string.photos)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            // Inside apply, rowPhoto is not yet assigned, so the row is passed as `this`.
            // Assigning the field first and passing it here would read an uninitialized lateinit.
            setState(this, photo)
            // The same array is handed to the dialog, which writes into it only on OK.
            setOnClickListener { showDialog(2, photo, R.string.photos) }
        }
        storageLyt.addView(rowPhoto, linearMatchWrap())

        storageLyt.addView(View(this).apply {
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        val video = BooleanArray(2).apply {
            this[0] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownVideoWiFi,
                    true
                )
            this[1] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownVideoMobile,
                    true
                )
        }
        rowVideo = RowProfileItem(this).apply {
            setName(R.string.videos)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setState(this, video)
            // The first argument is the code that showDialog's `when` matches: 2 for photos, 3 for
            // videos, 9 for files and 4 for audio. A new media row needs both a new code and a
            // matching branch there.
            setOnClickListener { showDialog(3, video, R.string.videos) }
        }
        storageLyt.addView(rowVideo, linearMatchWrap())

        storageLyt.addView(View(this).apply {
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        val file = BooleanArray(2).apply {
            this[0] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownFileWiFi,
                    true
                )
            this[1] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownFileMobile,
                    true
                )
        }
        rowFile = RowProfileItem(this).apply {
            setName(R.string.files)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setState(this, file)
            setOnClickListener { showDialog(9, file, R.string.files) }
        }
        storageLyt.addView(rowFile, linearMatchWrap())

        storageLyt.addView(View(this).apply {
            setBackgroundColor(
                theme.getColor("key_dividerGrey")
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { setMargins(pad10, 0, 0, 0) })

        val audio = BooleanArray(2).apply {
            this[0] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownAudioWiFi,
                    true
                )
            this[1] =
                NCPCore.getInstance().currentAccount!!.getBoolPref(
                    FieldKey.autoDownAudioMobile,
                    true
                )
        }
        rowAudio = RowProfileItem(this).apply {
            setName(R.string.audio)
            nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            image.visibility = View.GONE
            setState(this, audio)
            setOnClickListener { showDialog(4, audio, R.string.audio) }
        }
        storageLyt.addView(rowAudio, linearMatchWrap())

        val accCard = CardView(this).apply {
            cardElevation = dp(1f).toFloat()
            setCardBackgroundColor(theme.getColor("key_blockView"))
        }
        mainLinear.addView(accCard, linearMatchWrap().apply {
            setMargins(0, pad10, 0, 0)
        })

        val accLyt = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        accCard.addView(accLyt, cardMatchWrap())

        val accTv = TextView(this).apply {
            setTypeface(typeface)
            setText(R.string.account)
            setTextColor(theme.getColor("key_primaryColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(pad10, dp(5f), pad10, 0)
        }
        accLyt.addView(accTv, linearMatchWrap())

        val rowDeleteAcc = RowProfileItem(this).apply {
            setName(R.string.delete_account)
            nameTv.setTextColor(-0xC4D0)
            image.visibility = View.GONE
            setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        DeleteAccountActivity::class.java
                    )
                )
            }
        }
        accLyt.addView(rowDeleteAcc, linearMatchWrap())

        //Version
        val tvVersion = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(theme.getColor("key_textContentColor"))
            setTypeface(typeface)
            setPadding(pad10, pad10 + pad5, pad10, pad10)
            // The app name is formatted into the version string and then wrapped with a fixed
            // version and build number. If the string resource formats to "Jalrelin", the row
            // reads "Jalrelin v2.1.0 (1)". The number is formatted with the default locale.
            var vr = String.format(getString(R.string.version), getString(R.string.app_name))
            vr = String.format(Locale.getDefault(), "%s v%s (%d)", vr, "2.1.0", 1)
            this.text = vr
        }
        mainLinear.addView(tvVersion, linearMatchWrap())
    }

    /**
     * After an appearance change, MainController.reCreate is set. settingRecreated is set to true
     * before recreating, so the new instance's onResume sees it and does not recreate again.
     */
    override fun onResume() {
        if (MainController.reCreate && AppearanceActivity.settingRecreated.not()) {
            AppearanceActivity.settingRecreated = true
            AppUtils.recreate(this, true)
        }
        super.onResume()
    }

    /**
     * Shows a two-item checklist for one media type. messageType selects which pair of pref keys
     * is written and which row is refreshed. For a code not listed in the `when`, OK still copies
     * the ticks into states but saves nothing.
     */
    private fun showDialog(messageType: Int, states: BooleanArray, title: Int) {
        val names = arrayOf(
            getString(R.string.auto_download_wifi),
            getString(R.string.auto_download_mobile)
        )
        // Because the ticks go to a copy, Cancel, back or dismissal leaves states, and the row
        // text, exactly as they were.
        val checked = states.copyOf()
        val builder = AlertDialog.Builder(this, Theme.dialogTheme).apply {
            setTitle(title)
            // Ticks go to a copy, which is written back into the array the row's click listener
            // captured only when OK is pressed.
            setMultiChoiceItems(names, checked) { _, i: Int, b: Boolean ->
                checked[i] = b
            }
            setPositiveButton(
                R.string.ok
            ) { dialogInterface, _: Int ->
                dialogInterface.dismiss()
                // Copying into states before saving means that the next dialog opened from the
                // same row starts from the new choices.
                checked.copyInto(states)
                when (messageType) {
                    2 -> {
                        // With a null current account, the `?.` calls skip saving, yet setState
                        // still shows the new choice until the screen is rebuilt from prefs.
                        NCPCore.getInstance().currentAccount?.setBoolPref(
                            FieldKey.autoDownPhotoWiFi,
                            states[0]
                        )
                        NCPCore.getInstance().currentAccount?.setBoolPref(
                            FieldKey.autoDownPhotoMobile,
                            states[1]
                        )
                        setState(rowPhoto, states)
                    }

                    3 -> {
                        NCPCore.getInstance().currentAccount?.setBoolPref(
                            FieldKey.autoDownVideoWiFi,
                            states[0]
                        )
                        NCPCore.getInstance().currentAccount?.setBoolPref(
                            FieldKey.autoDownVideoMobile,
                            states[1]
                        )
                        setState(rowVideo, states)
                    }

                    4 -> {
                        NCPCore.getInstance().currentAccount?.setBoolPref(
                            FieldKey.autoDownAudioWiFi,
                            states[0]
                        )
                        NCPCore.getInstance().currentAccount?.setBoolPref(
                            FieldKey.autoDownAudioMobile,
                            states[1]
                        )
                        setState(rowAudio, states)
                    }

                    9 -> {
                        NCPCore.getInstance().currentAccount!!.setBoolPref(
                            FieldKey.autoDownFileWiFi,
                            states[0]
                        )
                        NCPCore.getInstance().currentAccount!!.setBoolPref(
                            FieldKey.autoDownFileMobile,
                            states[1]
                        )
                        setState(rowFile, states)
                    }

                }
            }
            // Cancel needs no undo, because only the copied array was changed.
            setNegativeButton(
                R.string.cancel
            ) { dialogInterface, _: Int -> dialogInterface?.cancel() }
        }
        // A new dialog is built on each tap and kept in the dialog field, so onDestroy can
        // dismiss it.
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Joins the enabled networks into the row's text, with index 0 as Wi-Fi and index 1 as mobile.
     * [true, true] gives "<wifi>, <mobile>", [false, true] gives "<mobile>" with no leading comma,
     * and [false, false] leaves the text empty. states must hold at least two elements.
     */
    private fun setState(row: RowProfileItem, states: BooleanArray) {
        var state = ""
        if (states[0]) {
            state = getString(R.string.auto_download_wifi)
        }
        if (states[1]) {
            state += ((if (states[0]) ", " else "") + getString(R.string.auto_download_mobile))
        }

        row.setText(state)
    }

    override fun onDestroy() {
        // Dismisses whichever dialog was last stored in the field while it is still showing, so
        // the window is not leaked once the activity is gone.
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
        bag.clear()
        super.onDestroy()
    }

    /**
     * For CONTACT_PERM_CODE, the permission is checked again rather than relying on resultCode.
     * Contacts sync only if the permission is now granted. Other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONTACT_PERM_CODE) {
            if (hasReadContactPermission(this)) {
                syncContacts()
            }
        }
    }

    /**
     * Called from the deleted-contacts dialog and from onActivityResult. When the core is
     * connected, it starts ContactUtils.contactsSync and marks contactsSynced as soon as the sync
     * starts, not when it finishes. It then reuses showErrorDialog to show the "sync started"
     * message. Without a connection it changes nothing.
     */
    fun syncContacts() {
        if (AppUtils.isCoreConnected(activity)) {
            ContactUtils.contactsSync(this, true, true)
            contactsSynced = true
            showErrorDialog(
                activity, null,
                getString(R.string.contact_sync_started),
                false
            )
        }
    }

}
