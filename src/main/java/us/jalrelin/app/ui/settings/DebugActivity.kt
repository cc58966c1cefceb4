/*
 * Builds a debug settings screen entirely in code: a scroll view holding four cards, with rows for
 * sending log files, toggling file logging, clearing the cache, and re-syncing chats, contacts,
 * settings and the push token. Each row's click listener calls one private method, and most of
 * these first check that the core is connected before acting through the shared NCPCore instance.
 * Chat re-sync and cache deletion run in coroutines on the IO dispatcher, show the inherited
 * progress dialog meanwhile, and switch back to the main thread to dismiss it. The chat job and
 * the confirmation dialog are kept in fields so that onDestroy can cancel and dismiss them.
 */
package us.jalrelin.app.ui.settings

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chatui.utils.ContactUtils
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.util.FieldKey
import nexus.core.util.Logger

import us.jalrelin.app.Constants
import us.jalrelin.app.MainApplication
import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowSettingsItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class DebugActivity : BaseActivity() {
    private val activity: Activity = this
    /**
     * Request code handed to the contact-permission check in syncContacts.
     */
    val CONTACT_PERM_CODE = 9595
    private val bag = CompositeDisposable()

    /**
     * Set only after a chat re-sync reports success; while it is true, later confirmations just
     * show the already-synced message, for the life of this activity instance.
     */
    private var chatSynced: Boolean = false
    private var contactsSynced: Boolean = false
    /**
     * Handle to the running chat re-sync coroutine, kept so onDestroy can cancel it.
     */
    private var chatSyncJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ten dp converted to pixels, reused as the top padding of the list and the vertical
        // margins of every card.
        val p10 = AndroidUtils.dp(10f)

        val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))

        setContentView(scrollView, ViewUtils.frameMatchMatch())
        setActivityTitle(getString(R.string.debug_menu), true)

        // region main view
        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.scrollMatchMatch())
        mainLinear.setPadding(0, p10, 0, 0)
        mainLinear.orientation = LinearLayout.VERTICAL

        // endregion

        var cardLp = ViewUtils.linearMatchWrap()
        // One params object is shared by all four cards, so changing it changes the margins of
        // every card.
        cardLp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)

        // region send logs card
        val sendCard = CardView(this)
        mainLinear.addView(sendCard, cardLp)
        sendCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        sendCard.radius = ViewUtils.getCardRadius()
        sendCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val sendLyt = LinearLayout(this)
        sendCard.addView(sendLyt, ViewUtils.cardMatchWrap())
        sendLyt.orientation = LinearLayout.VERTICAL

        val sendLogs = RowSettingsItem(this, false)
        sendLyt.addView(sendLogs, ViewUtils.linearMatchWrap())
        sendLogs.setName(R.string.send_logs)
        sendLogs.tvSubText.visibility = View.GONE
        sendLogs.setOnClickListener {
            sendLogs(false)
        }

        val dvd = View(this)
        // A full-width (-1 is MATCH_PARENT), one-pixel-high divider, indented 20 dp from the left;
        // the sync card's dividers reuse these same params.
        val dvLp = LinearLayout.LayoutParams(-1, 1)
        dvLp.setMargins(AndroidUtils.dp(20f), 0, 0, 0)
        sendLyt.addView(dvd, dvLp)
        dvd.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val sendLatestLogs = RowSettingsItem(this, false)
        sendLyt.addView(sendLatestLogs, ViewUtils.linearMatchWrap())
        sendLatestLogs.setName(R.string.send_latest_logs)
        sendLatestLogs.tvSubText.visibility = View.GONE
        sendLatestLogs.setOnClickListener {
            sendLogs(true)
        }



        // endregion send logs card

        // region check card
        val checkCard = CardView(this)
        mainLinear.addView(checkCard, cardLp)
        checkCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        checkCard.radius = ViewUtils.getCardRadius()
        checkCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val checkLyt = LinearLayout(this)
        checkCard.addView(checkLyt, ViewUtils.cardMatchWrap())
        checkLyt.orientation = LinearLayout.VERTICAL

        val logToFile = RowSettingsItem(this, true)
        checkLyt.addView(logToFile, ViewUtils.linearMatchWrap())
        logToFile.setName(R.string.log_to_file)
        logToFile.setChecked(Prefs.getBoolPref("pref_log_file", false))
        // The row click toggles the switch, and this listener persists the new state under
        // "pref_log_file" (default false) and hands it to the logger.
        logToFile.setOnCheckedChangeListener { button, newState ->
            Prefs.setBoolPref("pref_log_file", newState)
            Logger.getInstance().logToFile = newState
        }
        logToFile.setOnClickListener {
            logToFile.toggle()
        }
        // endregion check card

        // region reset card
        val resetCard = CardView(this)
        mainLinear.addView(resetCard, cardLp)
        resetCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        resetCard.radius = ViewUtils.getCardRadius()
        resetCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val resetLyt = LinearLayout(this)
        resetCard.addView(resetLyt, ViewUtils.cardMatchWrap())
        resetLyt.orientation = LinearLayout.VERTICAL

        val clearCache = RowSettingsItem(this, false)
        resetLyt.addView(clearCache, ViewUtils.linearMatchWrap())
        clearCache.setName(R.string.clear_cache)
        clearCache.tvName.setTextColor(resources.getColor(R.color.red))
        clearCache.tvSubText.visibility = View.GONE
        clearCache.setOnClickListener {
            clearCache()
        }
        // endregion reset card

        // region sync card
        val syncCard = CardView(this)
        mainLinear.addView(syncCard, cardLp)
        syncCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        syncCard.radius = ViewUtils.getCardRadius()
        syncCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val syncLyt = LinearLayout(this)
        syncCard.addView(syncLyt, ViewUtils.cardMatchWrap())
        syncLyt.orientation = LinearLayout.VERTICAL

        val syncChats = RowSettingsItem(this, false)
        syncLyt.addView(syncChats, ViewUtils.linearMatchWrap())
        syncChats.setName(R.string.sync_chats)
        syncChats.tvSubText.visibility = View.GONE
        syncChats.setOnClickListener {
            reSyncChats()
        }

        val dvcs = View(this)
        syncLyt.addView(dvcs, dvLp)
        dvcs.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val syncContacts = RowSettingsItem(this, false)
        syncLyt.addView(syncContacts, ViewUtils.linearMatchWrap())
        syncContacts.setName(R.string.sync_contacts)
        syncContacts.tvSubText.visibility = View.GONE
        syncContacts.setOnClickListener {
            syncContacts()
        }

        val dvcc = View(this)
        syncLyt.addView(dvcc, dvLp)
        dvcc.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val syncSettings = RowSettingsItem(this, false)
        syncLyt.addView(syncSettings, ViewUtils.linearMatchWrap())
        syncSettings.setName(R.string.sync_settings)
        syncSettings.tvSubText.visibility = View.GONE
        syncSettings.setOnClickListener {
            syncSettings()
        }

        val dvss = View(this)
        syncLyt.addView(dvss, dvLp)
        dvss.setBackgroundColor(theme.getColor("key_dividerGrey"))

        val registerPushToken = RowSettingsItem(this, false)
        syncLyt.addView(registerPushToken, ViewUtils.linearMatchWrap())
        registerPushToken.setName(R.string.re_register_push)
        registerPushToken.tvSubText.visibility = View.GONE
        registerPushToken.setOnClickListener {
            // A missing account or a missing token both yield an empty string. With no token the
            // tap goes to checkFcmToken(true); with a token it is sent only when the core is
            // connected, and otherwise the tap does nothing.
            val token = NCPCore.instance.currentAccount?.getStringPref(FieldKey.pushToken, "") ?: ""
            if (TextUtils.isEmpty(token)){
                AndroidUtils.checkFcmToken(true)
            } else if (AppUtils.isCoreConnected(activity)) {
                AndroidUtils.sendPushToken(token)
                AppUtils.toast(activity, getString(R.string.token_sent))
            }
        }
        // endregion sync card
    }

    /**
     * Log files live in the logger's folder, the documents folder's .logs; if that folder is
     * missing, the method returns without showing anything.
     */
    private fun sendLogs(latest: Boolean){
        var logfile: File? = null
        val logPath = getFile(NCPCore.instance).getDir(FileController.FileType.DOCUMENTS)
        if (logPath.isDirectory) {

            try {
                logfile = File(logPath, ".logs")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val dir = logfile

        if (dir == null || !dir.exists()){
            return
        }

        // The menu is built in a fixed order: the email entry comes first if an address is
        // configured, then the upload entry if a URL is configured. With neither, the method
        // returns without a menu. A current account is required here, because the !! operator
        // throws if there is none.
        val logUrl = NCPCore.instance.currentAccount!!.config.loggingUrl
        val logEmail = NCPCore.instance.currentAccount!!.config.bugReportEmail
        val items = ArrayList<SelectMenuItem>()

        if (logEmail != null) {
            items.add(SelectMenuItem(getString(R.string.send_with_email)))
        }
        if (logUrl != null) {
            items.add(SelectMenuItem(getString(R.string.upload_files)))
        }

        if (items.size == 0) {
            return
        }

        // The callback receives the index of the tapped menu entry.
        SelectMenuSheet(this, null, items, false).showDialog { position: Int ->
            val uris: ArrayList<Uri> = ArrayList();

            // Only logfile1.txt to logfile4.txt are collected. Files of 10 bytes or less are
            // skipped as empty.
            for (i in 1..4) {
                val file = File(dir, "logfile$i.txt")
                if (file.exists() && file.canRead() && file.length() > 10){
                    Log.e(TAG, "sendLogs: ${file.absolutePath}")
                    // A file URI may not leave the app, so the app's file provider hands it out.
                    uris.add(FileProvider.getUriForFile(this, "$packageName.provider", file))
                }
            }

            if (uris.size > 0) {
                // Position 0 is the email entry only when an email address is configured, so both
                // conditions are checked.
                if (position == 0 && logEmail != null){
                    sendToEmail(logEmail, uris)
                }
            } else {
                AppUtils.toast(this, "Not found log files")
            }
        }
    }

    /**
     * Builds an ACTION_SENDTO mailto intent for the given address, attaches the URIs as
     * EXTRA_STREAM and opens it through a chooser. The list must hold at least one URI, because
     * the clip data starts from uris[0]; sendLogs calls this only after finding at least one log
     * file.
     */
    private fun sendToEmail(email: String?, uris: ArrayList<Uri>) {
        var intent = Intent(
            Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null
            )
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, "Log files")
        intent.putExtra(Intent.EXTRA_TEXT, "Body text here")
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The mail app may read the attached files only through this grant.
        intent.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent = Intent.createChooser(intent, "Pick an Email provider")
        startActivity(intent)
    }

    /**
     * Asks for confirmation first. On OK, and only if the core is connected and no earlier re-sync
     * succeeded, it runs deleteAllAndSyncChannels on the IO dispatcher. A true result marks chats
     * as synced and shows the started message. A false result only closes the progress dialog, so
     * the user can try again.
     */
    private fun reSyncChats() {
        val b = AlertDialog.Builder(this)
        b.setMessage(R.string.sync_chats_quest)
        b.setNegativeButton(R.string.cancel) { dialog1, i -> dialog1.dismiss() }
        b.setPositiveButton(R.string.ok) { dial, i ->
            dial.dismiss()
            if (AppUtils.isCoreConnected(activity)) {
                if (!chatSynced) {
                    progressDialog.show()
                    // This scope is not tied to the activity's lifecycle, so the job is stored for
                    // onDestroy to cancel.
                    chatSyncJob = CoroutineScope(Dispatchers.IO).launch {
                        val result = getChatKit(NCPCore.instance).channel.deleteAllAndSyncChannels()
                        // The dialog and the flag are touched only on the main thread, after the
                        // IO work finishes.
                        withContext(Dispatchers.Main) {
                            if (result) {
                                progressDialog.dismiss()
                                chatSynced = true;
                                ViewUtils.showErrorDialog(activity, null, getString(R.string.chat_sync_started), false)
                            } else {
                                progressDialog.dismiss()
                            }
                        }
                    }

                } else {
                    ViewUtils.showErrorDialog(activity, null, getString(R.string.chats_synced), false)
                }
            }
        }
        // Stored in the inherited dialog field so onDestroy can dismiss it if the activity goes
        // away while it is open.
        dialog = b.create()
        dialog?.show()
    }

    /**
     * Starts a contact sync only when the permission check returns true and the core is connected.
     * If either check fails, this call does nothing more.
     */
    private fun syncContacts() {
        if (AppPermissionUtils.checkReadContactPermission(activity, CONTACT_PERM_CODE)) {
            if (AppUtils.isCoreConnected(activity)) {
                ContactUtils.contactsSync(this, true)
                contactsSynced = true
                ViewUtils.showErrorDialog(activity, null, getString(R.string.contact_sync_started), false)
            }
        }
    }

    /**
     * Fires the settings request, then closes the progress dialog and shows the toast after a
     * fixed 1000 ms delay. The delay does not depend on any reply to the request.
     */
    private fun syncSettings() {
        if (AppUtils.isCoreConnected(activity)) {
            progressDialog.show()
            getAccount(NCPCore.instance).requestGetSettings()

            MainApplication.runOnUIThread({
                progressDialog.dismiss()
                AppUtils.toast(activity, getString(R.string.settings_synced))
            }, 1000)
        }
    }

    /**
     * Dismisses the open dialog and cancels the chat job before the base class tears down, so
     * neither acts on a destroyed activity.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        chatSyncJob?.cancel()
        bag.clear()
        super.onDestroy()
    }

    /**
     * Deletes the app's cache directory recursively on the IO dispatcher. The finally block
     * dismisses the progress dialog on the main thread even when deletion throws.
     */
    private fun clearCache() {
        progressDialog.show()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dir = cacheDir
                deleteDir(dir)
            } catch (e: Exception) {
                Log.e(TAG, "deleteCache: ", e)
            } finally {
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Depth-first delete that removes children before their parent, since a directory must be
     * empty before it can be deleted. Example: for cache/a/b.txt it deletes b.txt, then a, then
     * cache itself. It stops and returns false at the first child that fails, leaving the
     * remaining entries in place, and returns false for null or a path that is neither a file nor
     * a directory.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            val length = children.size
            for (i in 0 until length) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            // The directory is now empty so delete it
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    companion object {
        /**
         * Simple class name used as the tag for this activity's log calls.
         */
        val TAG: String = DebugActivity::class.java.simpleName
    }
}
