/*
 * Lets the user change a chat channel's or group's visibility ("global", "private" or "entity")
 * and its invite link. onCreate builds the whole view tree in code, reads the channel id from the
 * launching intent and loads the channel through getChannel, which runs again on each channel
 * update notification. The radio rows call setVisibility, and each edit in the link field is
 * checked by a pattern and a length rule before checkUrl asks the server whether the link is free.
 * The fields channel, visibility, currentLink and validUrl decide whether the save item appears,
 * and setNewType sends the chosen visibility plus the link only when validUrl is true. Every
 * subscription goes into bag, which onDestroy clears.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.chat.models.ChannelObject
import nexus.chatui.ChatConstants
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.chat.ChatEditText
import nexus.chatui.widgets.rows.RowChannelVisibility
import nexus.core.NCPCore
import nexus.core.util.NotifyObject

class ChannelTypeActivity : BaseActivity() {
    /**
     * Holds every subscription this screen makes, so onDestroy can stop all of them at once and no
     * callback touches views after the activity is gone.
     */
    private val bag = CompositeDisposable()
    /**
     * Stays null until the first successful load. getChannel uses that null to tell the first load
     * from a reload, and the menu compares its visibility with the chosen one.
     */
    private var channel: ChannelObject? = null
    private lateinit var checkTv: TextView
    private lateinit var globalRow: RowChannelVisibility
    private lateinit var privateRow: RowChannelVisibility
    private lateinit var entityRow: RowChannelVisibility
    private lateinit var linkBtnsLyt: LinearLayout
    private lateinit var linkEdt: EditText
    private lateinit var linkTv: TextView
    private lateinit var tvLinkInfo: TextView
    /**
     * The option currently chosen on screen. It starts as "private" and takes the channel's own
     * value on the first load.
     */
    private var visibility: String? = "private"
    /**
     * The link saved on the channel. Typed text equal to it needs no availability check.
     */
    private var currentLink: String? = null
    private var generatedLink: String? = null
    /**
     * True only after the server reported the typed link as free and no later edit has reset it.
     * It controls both the save item and whether setNewType sends a link.
     */
    private var validUrl: Boolean = false

    /**
     * Every lateinit view is assigned before getChannel runs, because the load callback writes
     * into the rows, linkEdt and the menu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p10 = Theme.dp(10f)
        val p5 = Theme.dp(5f)
        val typeface: Typeface =Theme.font_2
        val localChannelId = intent.getStringExtra(EXTRA_CHAT_ID)

        val scroll = NestedScrollView(this)
        scroll.layoutParams = ViewUtils.scrollMatchMatch()
        scroll.setClipToPadding(true)
        scroll.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scroll)

        setActivityTitle(getString(R.string.edit), true)

        val mainLinear = LinearLayout(this)
        scroll.addView(mainLinear, -1, -1)
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.setPadding(0, p10, 0, 0)

        // Card with the three visibility rows. Each row's click passes its key to setVisibility,
        // which checks exactly that row's radio.
        run {
            val cardAccess = CardView(this)
            run {
                val params = ViewUtils.linearMatchWrap().apply {
                    setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), Theme.dp(20f))
                }
                mainLinear.addView(cardAccess, params)
            }
            cardAccess.radius = ViewUtils.getCardRadius()
            cardAccess.cardElevation = Theme.dp(1f).toFloat()
            cardAccess.setCardBackgroundColor(theme.getColor("key_blockView"))
            val typeLinear = LinearLayout(this)
            cardAccess.addView(typeLinear, -1, -2)
            typeLinear.orientation = LinearLayout.VERTICAL


            globalRow = RowChannelVisibility(this)
            typeLinear.addView(globalRow, ViewUtils.linearMatchWrap())
            globalRow.setOnClickListener {
                setVisibility("global")
            }


            privateRow = RowChannelVisibility(this)
            typeLinear.addView(privateRow, ViewUtils.linearMatchWrap())
            privateRow.setOnClickListener {
                setVisibility("private")
            }


            entityRow = RowChannelVisibility(this)
            typeLinear.addView(entityRow, ViewUtils.linearMatchWrap())
            entityRow.setOnClickListener {
                setVisibility("entity")
            }

        }

        // Link card: a fixed site prefix followed by an editable part. Copy and share both join
        // the prefix with the trimmed field text.
        val cardLink = CardView(this)
        run {
            val params = ViewUtils.linearMatchWrap().apply {
                setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)
            }
            mainLinear.addView(cardLink, params)
        }
        cardLink.radius = ViewUtils.getCardRadius()
        cardLink.cardElevation = Theme.dp(1f).toFloat()
        cardLink.setCardBackgroundColor(theme.getColor("key_blockView"))

        run {
            val linkLinear = LinearLayout(this)
            cardLink.addView(linkLinear, -1, -2)
            linkLinear.orientation = LinearLayout.VERTICAL


            val linkTitle = TextView(this)
            linkLinear.addView(linkTitle, ViewUtils.linearMatchWrap())
            linkTitle.typeface = typeface
            linkTitle.setPadding(p10, p5, 0, 0)
            linkTitle.setTextColor(theme.getColor("key_primaryColor"))
            linkTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            linkTitle.setText(R.string.invite_link)


            val subLinkLinear = LinearLayout(this)
            linkLinear.addView(subLinkLinear, -1, -2)
            subLinkLinear.orientation = LinearLayout.HORIZONTAL


            // Shows only the site prefix and is never edited, so the field beside it holds just
            // the part the user types.
            linkTv = AppCompatTextView(this)
            subLinkLinear.addView(linkTv, ViewUtils.linearWrapWrap())
            linkTv.text = ChatConstants.getSiteUrl()
            linkTv.gravity = Gravity.CENTER_VERTICAL
            linkTv.setPadding(p10, 0, 0, 0)
            linkTv.setTextColor(theme.getColor("key_rowTextBlack"))
            linkTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

            linkEdt = ChatEditText(this)
            // Weight 1 gives the field all the width left after the prefix.
            subLinkLinear.addView(linkEdt, ViewUtils.linearParams(-2, -2, 1f))
            linkEdt.setHint(R.string.link_hint)
            linkEdt.setBackgroundColor(theme.getColor("key_blockView"))
            linkEdt.setPadding(0, 0, 0, 0)
            linkEdt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // Each edit hides the old status and, for non-empty text, clears validUrl before
                // deciding. For example, "abc" matches the pattern but is too short, so the
                // min-length message shows. "my-ch" fails the pattern and shows invalid_name.
                // "my.news" passes and, unless it equals currentLink, goes to checkUrl. Empty text
                // runs no check and shows no status.
                override fun onTextChanged(seq: CharSequence, start: Int, before: Int, count: Int) {
                    val query: String = seq.toString()
                    checkTv.visibility = View.GONE

                    if (query.isNotEmpty()) {
                        validUrl = false
                        if (validUrl(query)) {
                            // More than four characters means at least five, which is what the
                            // min_length5 message states.
                            if (query.length > 4) {
                                // Typing the saved link back sends no request and leaves validUrl
                                // false, so the link alone does not offer saving.
                                if (currentLink != null && currentLink == query) {
                                    validUrl = false
                                } else {
                                    checkUrl(query)
                                }
                            } else  {
                                checkTv.setText(R.string.min_length5)
                                checkTv.setTextColor(Color.RED)
                                checkTv.visibility = View.VISIBLE
                            }
                        } else {
                            checkTv.setText(R.string.invalid_name)
                            checkTv.setTextColor(Color.RED)
                            checkTv.visibility = View.VISIBLE
                        }

                    }
                    // Rebuilds the menu after every edit so the save item follows the validUrl
                    // just set.
                    invalidateOptionsMenu()
                }

                override fun afterTextChanged(s: Editable) {

                }

            })


            // Column holding the copy, revoke and share actions with divider lines between them.
            linkBtnsLyt = LinearLayout(this)
            linkLinear.addView(linkBtnsLyt, ViewUtils.linearMatchWrap())
            linkBtnsLyt.orientation = LinearLayout.VERTICAL


            val copyTv = TextView(this)
            copyTv.setPadding(p10, p10, p10, p10)
            linkBtnsLyt.addView(copyTv, ViewUtils.linearMatchWrap())
            copyTv.typeface = typeface
            copyTv.setBackgroundResource(ViewUtils.selectableResId(this))
            copyTv.isClickable = true
            copyTv.setText(R.string.copy_link)
            copyTv.setTextColor(theme.getColor("key_primaryColor"))
            copyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            copyTv.setOnClickListener {
                try {
                    val siteUrl = ChatConstants.getSiteUrl()
                    // The trim drops leading and trailing characters with codes up to space, so a
                    // field holding "  my.news " yields the prefix followed by "my.news".
                    val link = siteUrl + linkEdt.text.toString().trim { it <= ' ' }
                    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The link serves as both the clip's label and its text.
                    val clip = ClipData.newPlainText(link, link)
                    clipboard.setPrimaryClip(clip)
                    ChatUiUtils.toast(this, R.string.link_copied)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


            // Shared by both divider lines
            val lineCopy = View(this)
            // The height of 1 is in pixels, and the left margin indents the line to line up with
            // the text padding.
            val lineLp = ViewUtils.linearParams(-1, 1, 0f).apply {
                setMargins(p10, 0, 0, 0)
            }
            linkBtnsLyt.addView(lineCopy, lineLp)
            lineCopy.setBackgroundColor(theme.getColor("key_dividerGrey"))


            val revokeTv = TextView(this)
            linkBtnsLyt.addView(revokeTv, ViewUtils.linearMatchWrap())
            revokeTv.setPadding(p10, p10, p10, p10)
            revokeTv.setBackgroundResource(ViewUtils.selectableResId(this))
            revokeTv.isClickable = true
            revokeTv.visibility = View.GONE
            revokeTv.typeface = typeface
            revokeTv.setText(R.string.revoke_link)
            revokeTv.setTextColor(theme.getColor("key_primaryColor"))
            revokeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            revokeTv.setOnClickListener {

            }


            val lineRev = View(this)
            linkBtnsLyt.addView(lineRev, lineLp)
            lineRev.setBackgroundColor(theme.getColor("key_dividerGrey"))


            val shareTV = TextView(this)
            linkBtnsLyt.addView(shareTV, ViewUtils.linearMatchWrap())
            shareTV.setPadding(p10, p10, p10, p10)
            shareTV.setBackgroundResource(ViewUtils.selectableResId(this))
            shareTV.isClickable = true
            shareTV.typeface = typeface
            shareTV.setText(R.string.share_link)
            shareTV.setTextColor(theme.getColor("key_primaryColor"))
            shareTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            shareTV.setOnClickListener {
                // Plain-text send intent wrapped in a chooser, so the user picks the target app
                // each time. The link is built the same way as for copy.
                val shareIntent = Intent(Intent.ACTION_SEND)
                val siteUrl = ChatConstants.getSiteUrl()
                val link = siteUrl + linkEdt.text.toString().trim { it <= ' ' }
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, link)
                val shareIntentIntent = Intent.createChooser(shareIntent, getString(R.string.share_link))
                startActivity(shareIntentIntent)
            }

        }

        // Status line below the cards. It shows grey while a check runs, red for errors and a
        // fixed color when the link is free.
        checkTv = TextView(this)
        run {
            val params = ViewUtils.linearMatchWrap().apply {
                setMargins(p10, 0, p5, p5)
            }
            mainLinear.addView(checkTv, params)
        }
        checkTv.typeface = typeface
        checkTv.visibility = View.GONE
        checkTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)


        // Its text is swapped by setVisibility to match the chosen option.
        tvLinkInfo = TextView(this)
        run {
            val params = ViewUtils.linearMatchWrap().apply {
                setMargins(p10, 0, p10, p5)
            }
            mainLinear.addView(tvLinkInfo, params)
        }
        tvLinkInfo.visibility = View.GONE
        tvLinkInfo.setTextColor(theme.getColor("key_greyColor"))
        tvLinkInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvLinkInfo.typeface = typeface

        if (localChannelId != null) {
            getChannel(localChannelId)
            // Any channel update notification reloads this channel, whichever channel changed.
            // runOnUiThread makes the reload and its view writes start on the main thread, and
            // errors from the stream are ignored.
            bag.add(getChatKit(NCPCore.instance).channelUpdates.subscribe({ _: NotifyObject<ChannelObject> ->
                runOnUiThread { getChannel(localChannelId) }
            }, { }))
        } else {
            // Without a channel id there is nothing to edit, so the screen closes.
            finish()
        }
    }

    /**
     * Fetches the channel by id and refreshes the row titles, descriptions and screen title on
     * every load. A failed fetch closes the screen.
     */
    private fun getChannel(localChannelId: String) {
        bag.add(getChatKit(NCPCore.instance).channel.getById(localChannelId, false)
                .subscribe({ channelObject: ChannelObject ->
                    val firstLoad = channel == null
                    channel = channelObject
                    currentLink = channelObject.url
                    // The loaded visibility is applied before the row texts, on the first load only,
                    // so a reload keeps the user's choice. The stored value then equals the
                    // channel's own, so the save item stays hidden until the user picks another option.
                    if (firstLoad) setVisibility(channelObject.visibility)
                    globalRow.radio.setText(R.string.global_group)
                    privateRow.radio.setText(R.string.private_group)
                    entityRow.radio.setText(R.string.entity_group)
                    // Groups and channels use different description texts for the same three
                    // options.
                    if (channelObject.isGroup) {
                        globalRow.infoTv.setText(R.string.global_group_text)
                        privateRow.infoTv.setText(R.string.private_group_text)
                        entityRow.infoTv.setText(R.string.entity_group_text)
                    } else {
                        globalRow.infoTv.setText(R.string.global_channel_text)
                        privateRow.infoTv.setText(R.string.private_channel_text)
                        entityRow.infoTv.setText(R.string.entity_channel_text)
                    }
                    setActivityTitle(if (channelObject.isGroup) getString(R.string.group_type) else getString(R.string.channel_type), true)
                    // setText fires onTextChanged. The text matches currentLink, so no
                    // availability check runs and validUrl stays false. A null url leaves the
                    // field empty. A reload keeps the link being typed.
                    if (firstLoad) linkEdt.setText(channelObject.url)
                }) { finish() })
    }

    override fun onDestroy() {
        // Disposes of the load, update, check and save subscriptions before the activity is torn
        // down.
        bag.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save item appears when the chosen visibility differs from the loaded channel's or a
        // new link was found free. Before the channel loads, null differs from "private", so the item is shown.
        if (channel?.visibility!= visibility || validUrl)
            // Item id 1 is the only id onOptionsItemSelected reacts to. The item is always shown
            // in the action bar rather than the overflow.
            menu.add(0, 1, 0, R.string.save).setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 1 is the save item added in onCreateOptionsMenu.
        if (item.itemId == 1)
            setNewType()
        return super.onOptionsItemSelected(item)
    }


    /**
     * Checks exactly one radio for each known key. "global" and "entity" show private_link_desc,
     * and "private" shows public_link_desc. Any other value, null included, changes no radio or
     * text but is still stored. The menu refresh then recomputes whether save appears.
     */
    private fun setVisibility(visibility: String?) {
        when(visibility) {
            "global" -> {
                tvLinkInfo.setText(R.string.private_link_desc)
                globalRow.radio.isChecked = true
                privateRow.radio.isChecked = false
                entityRow.radio.isChecked = false
            }

            "private" -> {
                tvLinkInfo.setText(R.string.public_link_desc)
                globalRow.radio.isChecked = false
                privateRow.radio.isChecked = true
                entityRow.radio.isChecked = false
            }
            "entity" -> {
                tvLinkInfo.setText(R.string.private_link_desc)
                globalRow.radio.isChecked = false
                privateRow.radio.isChecked = false
                entityRow.radio.isChecked = true
            }

        }
        this.visibility = visibility
        invalidateOptionsMenu()
    }
    /**
     * Does nothing unless the channel is loaded with a non-null id and the core is connected. On
     * success the screen closes. On failure a dialog offers a retry, which calls this method again
     * and so reads the visibility, field text and validUrl as they are at that moment.
     */
    private fun setNewType() {
        channel?.apply {
            val channelId = channelId ?: return
            if (ChatUiUtils.isCoreConnected(this@ChannelTypeActivity)) {
                progressDialog.show()
                bag.add(getChatKit(NCPCore.instance).channel
                        .requestChannelUpdate(channelId, this@ChannelTypeActivity.visibility,
                            url = linkEdt.text.toString().takeIf { validUrl })
                        .subscribe({ _: ChannelUpdate.Response ->
                            progressDialog.dismiss()
                            finish()
                        }) {
                            progressDialog.dismiss()
                            val b = ViewUtils.getAlertDialog(this@ChannelTypeActivity, null, getString(R.string.request_timeout))
                            b.setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
                            b.setPositiveButton(R.string.ok) { d, _ ->
                                d.dismiss()
                                setNewType()
                            }
                            dialog = b.create()
                            dialog?.show()
                        })
            }
        }
    }

    /**
     * Same request, success and retry flow as setNewType, but it sends only the link. The !!
     * operators throw if the channel or its id is still null, so the channel must be loaded first.
     */
    private fun setNewUrl(url: String) {
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(getChatKit(NCPCore.instance).channel
                    .requestChannelUpdate(channel!!.channelId!!, url = url)
                    .subscribe({ _: ChannelUpdate.Response ->
                        progressDialog.dismiss()
                        finish()
                    }) {
                        progressDialog.dismiss()
                        val b = ViewUtils.getAlertDialog(this, null, getString(R.string.request_timeout))
                        b.setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
                        b.setPositiveButton(R.string.ok) { d, _ ->
                            d.dismiss()
                            setNewUrl(url)
                        }
                        dialog = b.create()
                        dialog?.show()
                    })
        }
    }

    /**
     * Runs only while the core is connected. Otherwise nothing is shown, because the text watcher
     * already hid the status, and validUrl stays false. The server's isExist flag decides between
     * the "taken" message and marking the link valid. A failed request shows a red retry message
     * and leaves validUrl false.
     */
    private fun checkUrl(url: String) {
        if (ChatUiUtils.isCoreConnected(this)) {
            validUrl = false
            checkTv.setText(R.string.cheking_url)
            checkTv.setTextColor(theme.getColor("key_greyColor"))
            checkTv.visibility = View.VISIBLE
            bag.add(getChatKit(NCPCore.instance).channel.requestCheckUrl(url)
                    .subscribe({ result: CheckUrlForFree.Response ->
                        progressDialog.dismiss()
                        if (result.isExist) {
                            checkTv.setText(R.string.url_already_taken)
                            checkTv.setTextColor(Color.RED)
                            checkTv.visibility = View.VISIBLE
                        } else {
                            validUrl = true
                            // For the input "my.news" the status reads "my.news" followed by a
                            // space and the is_available text.
                            checkTv.setText(String.format("%s %s", url, getString(R.string.is_available)))
                            checkTv.setTextColor(-0xbe4a7f)
                            checkTv.visibility = View.VISIBLE
                            // Needed here because validUrl has just become true and the save item
                            // must now appear.
                            invalidateOptionsMenu()
                        }
                    }) {
                        progressDialog.dismiss()
                        checkTv.setTextColor(Color.RED)
                        checkTv.setText(R.string.request_error_repeat)
                    })
        }
    }

    /**
     * True only when the whole string is one or more ASCII letters, digits or dots. For example,
     * "team.news1" passes, while "team_news" and the empty string fail.
     */
    fun validUrl(url: String): Boolean {
        return Regex("^[a-zA-Z0-9.]+\$").matches(url)
    }

    companion object {
        const val TAG = "ChangeChannelTypeActivity"

        private const val EXTRA_CHAT_ID = "EXTRA_LOCAL_CHANNEL_ID"
        @JvmStatic
        fun getInstance(activity: Activity, localChannelId: String?) {
            val intent = Intent(activity, ChannelTypeActivity::class.java).apply {
                putExtra(EXTRA_CHAT_ID, localChannelId)
            }
            activity.startActivity(intent)
        }
    }
}
