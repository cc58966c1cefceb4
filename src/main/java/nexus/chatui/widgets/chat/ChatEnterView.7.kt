package nexus.chatui.widgets.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.min
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.ViewUtils
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.mention.CustomFontSpan
import nexus.chatui.widgets.mention.MentionEditText
import nexus.chatui.widgets.rows.RowUserNameItem
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

/**
 * Compose box for a channel. getMentions turns the spans and typed text of chatEditText into
 * PublicMessage entities for sending or editing.
 */
@SuppressLint("ViewConstructor")
class ChatEnterView(context: Context) : FrameLayout(context),
        ChatBottomMenu.ChatBottomMenuDelegate,
        AppNotificationCenter.AppNotificationCenterDelegate{
    internal lateinit var activity: FragmentActivity
    internal val TAG: String
    private var delegate: ChatEnterViewDelegate? = null
    private var channel: ChannelObject? = null
    private var previewEnabled: Boolean = false
    private var smsNumber: String? = null
    private var attachedMessage: MessageObject? = null
    private var fragment: MessageListFragment? = null
    @JvmField
    var chatEditText: MentionEditText? = null
    private val theme: Theme
    private val userNamesLyt: LinearLayout
    internal val smsLyt: LinearLayout
    private val sendButton: ImageView
    private val edtProgressView: ProgressBar
    private val sms: String

    /**
     * Returns without any feedback when nothing is being edited, the trimmed text is empty, or the
     * core is offline. Otherwise the send button stays hidden behind the progress bar, and nothing
     * in this method switches it back.
     */
    private fun saveEditedMessage() {
        val attachedMessage = attachedMessage ?: return
        val messageId = attachedMessage.messageId
        val msgTxt = ChatUiUtils.getTrimmedString(getChatEditText().text)
        if (msgTxt.isNullOrEmpty()) return
        if (ChatUiUtils.isCoreConnected(activity)) {
            sendButton.visibility = View.INVISIBLE
            edtProgressView.visibility = View.VISIBLE
            delegate?.needEditMessage(messageId, msgTxt.toString(), getMentions())
        }
    }

    fun getMentions(): ArrayList<PublicMessage.Entity> {
        val mentions: ArrayList<PublicMessage.Entity> = ArrayList()
        val text = getChatEditText().text
            ?: return mentions
        // Span start and end are read again here because the spans move as the user edits, so
        // offsets stored earlier may be stale.
        val mentionSpans = text.getSpans(0, text.length - 1, MentionedSpan::class.java)
        for (span in mentionSpans) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val mention = span.mention
            // URL entities are skipped because getUrls below rebuilds all URLs from the plain
            // text.
            if (mention.type == PublicMessage.Entity.EntityType.URL.ordinal
                || mention.type == PublicMessage.Entity.EntityType.URL_PREVIEW.ordinal
            ) continue
            mention.start = start
            mention.end = end
            mentions.add(mention)
        }
        val underlineSpans = text.getSpans(0, text.length - 1, MyUnderlineSpan::class.java)
        for (span in underlineSpans) {
            val mention = PublicMessage.Entity(
                PublicMessage.Entity.EntityType.UNDERLINE.ordinal,
                null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val strikeSpans =
            text.getSpans(0, text.length - 1, StrikethroughSpan::class.java)
        for (span in strikeSpans) {
            val mention = PublicMessage.Entity(
                PublicMessage.Entity.EntityType.STRIKE_THROUGH.ordinal,
                null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val codeSpans = text.getSpans(0, text.length - 1, CustomFontSpan::class.java)
        for (span in codeSpans) {
            val mention = PublicMessage.Entity(
                PublicMessage.Entity.EntityType.CODE.ordinal,
                null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val boldItalicSpans = text.getSpans(0, text.length - 1, StyleSpan::class.java)
        for (span in boldItalicSpans) {
            // Any style other than BOLD, including BOLD_ITALIC, is reported as ITALIC.
            var type = PublicMessage.Entity.EntityType.ITALIC.ordinal
            if (span.style == Typeface.BOLD) {
                type = PublicMessage.Entity.EntityType.BOLD.ordinal
            }
            val mention = PublicMessage.Entity(
                type, null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val webUrls: java.util.ArrayList<PublicMessage.Entity> = getUrls(text.toString())
        webUrls.forEachIndexed { index, entity ->
            if (previewEnabled && index == 0) {
                entity.type = PublicMessage.Entity.EntityType.URL_PREVIEW.ordinal
            }
            mentions.add(entity)
        }
        // Typed @usernames are added only where no entity of the same type already covers the same range
        val usernames = getUsernames(text.toString())
        mentions.addAll(usernames.filter { entity ->
            !mentions.any { it.type == entity.type && it.start == entity.start && it.end == entity.end }
        })
        return mentions
    }

    private fun getUrls(text: String): ArrayList<PublicMessage.Entity> {
        val result: ArrayList<PublicMessage.Entity> = ArrayList()
        val pattern = Patterns.WEB_URL
        val matcher: Matcher = pattern.matcher(text)
        while (matcher.find()) {
            // The start comes from group 1, but the end comes from the whole match.
            val matchStart = matcher.start(1)
            val matchEnd = matcher.end()
            val url = text.substring(matchStart, matchEnd)
            val entity =
                PublicMessage.Entity(PublicMessage.Entity.EntityType.URL.ordinal, url, matchStart, matchEnd)
            result.add(entity)
        }
        return result
    }

    private fun getUsernames(text: String): ArrayList<PublicMessage.Entity> {
        val usernames: ArrayList<PublicMessage.Entity> = ArrayList()
        try {
            // The lookbehind stops a match on an "@" that follows a word character. In "me@x @bob"
            // only "@bob" matches, at 5..9.
            val pattern = "(?<!\\w)@\\w+"
            val usernamePattern = Pattern.compile(pattern)
            val usernameMatcher = usernamePattern.matcher(text)
            while (usernameMatcher.find()) {
                val start = usernameMatcher.start(0)
                val end = usernameMatcher.end(0)
                val entity = PublicMessage.Entity(
                    PublicMessage.Entity.EntityType.USER.ordinal,
                    null, start, end
                )
                usernames.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return usernames
    }

    private fun showDmActions(text: String) {
        userNamesLyt.removeAllViews()
        val smsItem = RowUserNameItem(context)
        userNamesLyt.addView(smsItem, ViewUtils.linearMatchWrap())
        smsItem.nameTv.setText(R.string.send_sms)
        smsItem.avatar.setImageDrawable(ViewUtils.getEmptyAvatar("SMS"))
        userNamesLyt.visibility = View.VISIBLE
        // Tapping replaces the whole text with the SMS keyword and a space, and puts the cursor at
        // the end. Plans load only when smsNumber is set.
        smsItem.setOnClickListener{
            userNamesLyt.visibility = View.GONE
            userNamesLyt.removeAllViews()
            getChatEditText().setText("$sms ")
            getChatEditText().setSelection(getChatEditText().text!!.length)
            smsLyt.visibility = View.VISIBLE
            smsNumber?.let { loadSmsPlans(it) }
        }
    }

    private fun searchUserName(search: String) {
        channel ?: return
        when {
            channel!!.recipientsCount > 0 -> {
                userNamesLyt.removeAllViews()
                // fragment must be set whenever the channel has recipients, or this throws.
                showMembers(search, fragment!!.viewModel.members)
            }
            else -> userNamesLyt.visibility = View.GONE
        }
    }

    private fun showMembers(search: String, members: List<ChannelMemberObject>) {
        try {
            if (channel == null) return
            var userScounter = 0
            val users = ArrayList<AccountObject>()
            val roles = ArrayList<ChannelRoleObject>()
            when {
                // With an empty search, the first 20 members and the first 10 roles are shown. A
                // search matches user, first or last name, or role name, ignoring case, with no
                // limit.
                search.isEmpty() -> {
                    if (members.isNotEmpty()) users.addAll(
                        members.subList(
                            0, min(members.size, 20)
                        ).map { it.account }
                    )
                    if (channel!!.roles.isNotEmpty()) roles.addAll(
                        channel!!.roles.subList(
                            0, min(channel!!.roles.size, 10)
                        )
                    )
                }
                else -> {
                    if (members.isNotEmpty()) users.addAll(
                        members.filter {
                            it.account.userName?.contains(search, true) == true ||
                                    it.account.firstName?.contains(search, true) == true ||
                                    it.account.lastName?.contains(search, true) == true
                        }.map { it.account }
                    )
                    if (channel!!.roles.isNotEmpty()) roles.addAll(channel!!.roles.filter {
                        it.name.contains(search, true)
                    })
                }
            }
            // One params object, 1 px tall, is shared by every divider, so all dividers get the
            // same 60 dp left margin.
            val llp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            )
            users.forEach {
                ++userScounter
                val userItem = RowUserNameItem(context)
                userItem.nameTv.text =
                    it.displayName ?: context.getString(R.string.user)
                if (!it.userName.isNullOrEmpty()) {
                    userItem.userNameTv.text = String.format("@%s", it.userName)
                }
                userNamesLyt.addView(userItem, ViewUtils.linearMatchWrap())
                val ll = View(context)
                ll.setBackgroundColor(theme.getColor("key_dividerGrey"))
                llp.setMargins(Theme.dp(60f), 0, 0, 0)
                userNamesLyt.addView(ll, llp)
                GlideApp.with(context)
                    .load(Uri.parse(it.displayAvatar ?: ""))
                    .placeholder(ViewUtils.getEmptyAvatar(it.displayName ?: context.getString(R.string.user)))
                    .circleCrop()
                    .into(userItem.avatar)
                userItem.setOnClickListener(getListener(it, null))
            }
            roles.forEach {
                ++userScounter
                val userItem = RowUserNameItem(context)
                userItem.nameTv.text = it.name
                userNamesLyt.addView(userItem, ViewUtils.linearMatchWrap())
                val ll = View(context)
                ll.setBackgroundColor(theme.getColor("key_dividerGrey"))
                llp.setMargins(Theme.dp(60f), 0, 0, 0)
                userNamesLyt.addView(ll, llp)
                GlideApp.with(ChatUiController.getAppContext())
                    .asBitmap()
                    .load(R.drawable.ic_role_other)
                    .into(userItem.avatar)
                userItem.setOnClickListener(getListener(null, it))
            }
            userNamesLyt.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e(TAG, "showMembers: ", e)
        }
    }

    private fun getListener(account: AccountObject?, role: ChannelRoleObject?): OnClickListener {
        return OnClickListener {
            val enteredText =
                getChatEditText().text ?: return@OnClickListener
            val cursorPosition = getChatEditText().selectionStart
            val postMentionText =
                enteredText.subSequence(cursorPosition, enteredText.length).toString()
            val startToCursor =
                enteredText.subSequence(0, cursorPosition).toString()
            // The mention replaces everything from the last "@" before the cursor up to the
            // cursor. Text after the cursor is kept.
            val startIndex: Int = startToCursor.lastIndexOf("@")
            val mentionObj =
                PublicMessage.Entity(0, null, null, null)
            mentionObj.start = startIndex
            // 1 keeps the typed "@" in front of a username; display names replace it
            var plus = 1
            val mention: String = account?.let {
                mentionObj.type = PublicMessage.Entity.EntityType.USER.ordinal
                // Display names replace the "@", so plus is 0. A non-empty userName sets plus back
                // to 1, which keeps the "@".
                plus = 0
                (if (!it.userName.isNullOrEmpty()) {
                    plus = 1
                    it.userName!!
                } else {
                    it.displayName ?: context.getString(R.string.user)
                }).also {
                    mentionObj.value = account.accountId
                }
            } ?: run {
                mentionObj.value = role!!.name
                mentionObj.type = PublicMessage.Entity.EntityType.ROLE.ordinal
                mentionObj.value!!.substring(1)
            }
            // Example: "hi @jo" with the cursor at 6 and userName "john" gives startIndex 3 and
            // end 4+3+1=8. The text becomes "hi @john ", and the span covers "@john" at 3..8.
            mentionObj.end = mention.length + startIndex + plus
            val preMentionText = enteredText.subSequence(0, startIndex + plus).toString()
            val spanText = SpannableString(
                String.format(
                    "%s%s %s",
                    preMentionText, mention, postMentionText
                )
            )
            // Existing mention spans are copied onto the new text at their old offsets.
            val spans = enteredText.getSpans(
                0,
                enteredText.length - 1,
                MentionedSpan::class.java
            )
            for (span in spans) {
                spanText.setSpan(
                    span,
                    enteredText.getSpanStart(span),
                    enteredText.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val span = MentionedSpan(mentionObj)
            spanText.setSpan(
                span, mentionObj.start ?: 0, mentionObj.end ?: 0,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            getChatEditText().setText(spanText)
            // Puts the cursor just after the space that follows the mention, at 9 in the example
            // above.
            getChatEditText().setSelection((mentionObj.end ?: 0) + 1)
            userNamesLyt.visibility = View.GONE
            userNamesLyt.removeAllViews()
        }
    }

    /**
     * Holds the entity the mention stands for. getMentions reads it back and refreshes its start
     * and end.
     */
    private inner class MentionedSpan(val mention: PublicMessage.Entity) : ForegroundColorSpan(Color.BLUE)

    private class MyUnderlineSpan : UnderlineSpan()
}
