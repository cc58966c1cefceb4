package nexus.chatui.widgets.chat

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.PowerManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.HashMap
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.AppNotificationCenter
import nexus.chat.chatKit
import nexus.chat.extentions.getSystemSender
import nexus.chat.methods.TenorMedia
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatConstants
import nexus.chatui.R
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.emoji.ui.EmojiEditText
import nexus.chatui.widgets.emoji.ui.EmojiPopup
import nexus.chatui.widgets.mention.CustomFontSpan
import nexus.chatui.widgets.mention.MentionEditText
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicMessage

class ChatEnterView : FrameLayout, ChatBottomMenu.ChatBottomMenuDelegate, AppNotificationCenter.AppNotificationCenterDelegate {

    private val smsNumberTv: TextView
    internal lateinit var activity: FragmentActivity

    private var fragment: MessageListFragment? = null
    private val attachLine: View
    private val attachLyt: LinearLayout
    private val attachButton: ImageView
    private val attachIcon: ImageView
    private val attachImage: ImageView
    private val attachName: TextView
    private val attachText: ChatTextView
    private var attachedMessage: MessageObject? = null

    private lateinit var audioVideoButtonContainer: FrameLayout
    private var isDm: Boolean = true



    private val emojiButton: ImageView
    internal var emojiView: EmojiPopup? = null
    private var isEdited: Boolean = false
    private var sendPayment: Boolean = false
    internal var gifProcess: Boolean = false



    private var bottomMenu: ChatBottomMenu? = null
    lateinit var chatEditText: MentionEditText


    internal val TAG = this::class.java.simpleName
    private val sms: String
    /**
     * This stays true until onResume runs.
     */
    private var isPaused: Boolean = true
    private var wakeLock: PowerManager.WakeLock? = null

    private var selectedPhotos: ArrayList<ChatImageUtils.PhotoEntry>? = null
    private var sendMedia: Boolean = false
    private var sendSms: Boolean = false
    private var smsNumber: String? = null
    private val theme = Theme.getInstance()

    private val sendButton: ImageView
    private val edtProgressView: ProgressBar

    /**
     * Holds the GIF page request subscriptions.
     */
    private val bag = CompositeDisposable()


    fun setUpPopups(root: View?) {

        bottomMenu = ChatBottomMenu(activity, this)


        // root must be non-null, and chatEditText must be an EmojiEditText, or this throws.
        // activity and chatEditText must already be assigned.
        emojiView = EmojiPopup(
            this.fragment as BaseFragment?, root!!, chatEditText as EmojiEditText, null, null,
            true
        )
        emojiView?.setDelegate(object : EmojiPopup.EmojiDelegate {

            override fun onKeyboardClose() {

            }

            override fun onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.ic_keyboard_black_24dp)
                // A MULTIPLY filter with 0xFFA8A8A8 (which is -0x575758) tints the icon grey.
                emojiButton.setColorFilter(PorterDuffColorFilter(-0x575758, PorterDuff.Mode.MULTIPLY))
            }

            override fun onKeyboardOpen(keyBoardHeight: Int) {
                Log.e(TAG, "onKeyboardOpen: $keyBoardHeight")
            }


            override fun onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.ic_emoji)
                emojiButton.setColorFilter(PorterDuffColorFilter(-0x575758, PorterDuff.Mode.MULTIPLY))
            }

            override fun onSendSticker(stickerId: String) {
                val delegate = delegate
                delegate?.needSendSticker(stickerId, replyMsgId)
                closeAttachedMessage(false)
            }

            override fun onPhotoClick(selectedPhotos: HashMap<Int, ChatImageUtils.PhotoEntry>) {
                photoClick(selectedPhotos)
            }

            override fun onGifNext(emoji: String?, next: String?) {

                // gifProcess blocks overlapping page requests. It is set before subscribing, and
                // while it is true, further onGifNext calls do nothing.
                if (!gifProcess && ChatUiUtils.isInternetConnected(activity)) {
                    gifProcess = true
                    val variables = ChatConstants.getGifUrl(emoji, next)
                    bag.add(NCPCore.getInstance().chatKit.channel.requestTenorGifs(variables).subscribeWith(GifNextObserver(this@ChatEnterView)))
                }
            }

            override fun onGifClick(gif: TenorMedia) {

                val delegate = delegate
                delegate?.needSendGif(
                    gif,
                    getMessageText().ifEmpty { null },
                    replyMsgId,
                    getMentions()
                )

                // The text was sent as the GIF caption, so it is cleared here. The sticker path
                // passes false and keeps the typed text.
                closeAttachedMessage(true)
            }

            override fun onGifSearch() {
                val delegate = delegate
                if (delegate != null) {
                    delegate.needSearchGif()
                }
            }
        })
    }


    /**
     * Returns false if an emoji popup or bottom sheet was dismissed, and true if there was nothing
     * to hide. Closing the attach bar does not change the result.
     */
    fun destroyAllPopups(closeAttach: Boolean): Boolean {
        var hide = true
        if (emojiView != null && emojiView!!.isShowing) {
            emojiView?.dismiss()
            hide = false
        }
        if (closeAttach && attachLyt.visibility == VISIBLE) {
            closeAttachedMessage(false)
        }
        if (bottomMenu != null && bottomMenu!!.sheetDialog != null && bottomMenu!!.sheetDialog?.isShowing!!) {
            bottomMenu?.sheetDialog?.dismiss()
            hide = false
        }

        return hide
    }

    fun onConfigurationChanged() {
        if (emojiView != null) {
            emojiView!!.fixLayoutInternal(true)
        }
    }


    fun onPause() {
        isPaused = true

    }

    fun onResume() {
        isPaused = false

    }

    fun onDestroy() {
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingError)
        AppNotificationCenter.getInstance()
            .removeObserver(this, AppNotificationCenter.AudioRecordingProgressChanged)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingStarted)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingStopped)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingSend)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.PhotoAlbumsLoaded)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.PhotoAlbumsLoaded)

        // WakeLock.release() throws if the lock is not held, so a failure here is only logged and
        // does not interrupt teardown.
        try {
            if (wakeLock != null) {
                wakeLock!!.release()
                wakeLock = null
            }
        } catch (e: Exception) {
            Log.d(TAG, "onDestroy", e)
        }
    }

    fun setPermissions(chat: ChannelObject?, sendMedia: Boolean, sendSms: Boolean, sendGIFs: Boolean, sendPayment: Boolean) {

        if (chat != null){
            isDm = chat.isDmOrSaved()
            // An SMS number is recorded only for a DM or saved chat with SMS allowed and an owner
            // who has a non-empty primary number. The SMS layout is also shown when that owner's
            // status is "INACTIVE".
            if (sendSms && isDm && chat.owner != null){
                val phone = chat.owner!!.primaryNumber
                if (!phone.isNullOrEmpty()){
                    smsNumber = phone.e164Number()
                    smsNumberTv.text = smsNumber?.toDisplayNumber()
                    if (chat.owner?.status == "INACTIVE"){
                        showSmsLyt()
                    }
                }
            }

        }

        // These flags are applied even when chat is null.
        this.sendMedia = sendMedia
        this.sendSms = sendSms
        this.sendPayment = sendPayment
        // The audio/video button is hidden when media sending is not allowed.
        audioVideoButtonContainer.visibility = if (sendMedia) VISIBLE else GONE

        emojiView?.setPermissions(sendMedia, sendGIFs)

        checkSendButton(false)
    }


    fun setReplyMessage(replyMessage: MessageObject, owner: ChannelMemberObject, channelType: String?) {
        attachedMessage = replyMessage
        if (attachedMessage != null) {
            isEdited = false
            sendButton.setImageResource(R.drawable.ic_send)
            attachIcon.setImageResource(R.drawable.ic_reply)
            attachName.text = activity.getString(R.string.edit_message)
            val text = attachedMessage!!.getFullText()
            attachText.text = text
            // Messages from the system sender are labelled "system" rather than with an account
            // name.
            if (replyMessage.getOwnerId() == MessageObject.getSystemSender()){
                attachName.setText(R.string.system)
            } else {
                attachName.text = owner.getAccount().getDisplayName() ?: activity.getString(R.string.user)
            }


            // The image starts visible. The type branches below may hide it again.
            attachImage.visibility = View.VISIBLE
            val p5 = Theme.dp(5f)
            when (attachedMessage!!.getType()) {
                // Thumbnail types clear the padding and tint left behind by the icon branches,
                // because the same view is reused. Type 2 falls back to the local file when it has
                // no local thumbnail.
                2, 3, 11 -> {
                    attachImage.setPadding(0, 0, 0, 0)
                    attachImage.setColorFilter(null)
                    var url = attachedMessage!!.getLocalThumbUrl()
                    if (attachedMessage!!.getType() == 2 && url == null){
                        url = attachedMessage!!.getLocalFileId()
                    }
                    GlideApp.with(this).load(url).placeholder(R.drawable.placeholder).centerCrop().into(attachImage);
                }
                4 -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_mic_black_24dp)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                    attachImage.visibility = View.GONE
                }
                6 -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_location_on_black_24dp)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                7 -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_profile)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                8 -> {
                }
                9 -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_file)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                200 -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_call_black_24dp)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                else -> attachImage.visibility = View.GONE
            }
            attachLyt.visibility = View.VISIBLE
            attachLine.visibility = View.VISIBLE
        } else {
            closeAttachedMessage(false)
        }
    }

    /**
     * The text is cleared when asked, or when leaving edit mode. For SMS it is reset to the sms
     * prefix followed by a space, and the cursor moves to the end.
     */
    fun closeAttachedMessage(clearText: Boolean, isSms: Boolean = false) {
        attachedMessage = null
        attachLine.visibility = View.GONE
        attachLyt.visibility = View.GONE
        if (clearText || isEdited) {
            chatEditText.setText(if (isSms) "$sms " else "")
            chatEditText.setSelection(chatEditText.text.toString().length);
        }
        // Leaving edit or SMS mode brings back the send icon and hides the progress spinner.
        if (isEdited || isSms) {
            isEdited = false
            sendButton.setImageResource(R.drawable.ic_send)
            sendButton.visibility = View.VISIBLE
            edtProgressView.visibility = View.GONE
        }
        // setEditMessage disables attaching, so it is always re-enabled here.
        attachButton.isEnabled = true
        closeLink()
    }

    fun hideProgress(){
        sendButton.visibility = View.VISIBLE
        edtProgressView.visibility = View.GONE
    }

    /**
     * With isSms, the body is only prefilled after the sms prefix. No edit bar is shown and
     * isEdited stays false.
     */
    fun setEditMessage(message: MessageObject, isSms: Boolean) {
        attachedMessage = message
        val text = message.getBody()
        if (isSms){
            chatEditText.setText("$sms $text")
        } else {
            // Edit mode swaps the send icon for a "done" icon and disables attachments until
            // closeAttachedMessage runs.
            isEdited = true
            attachButton.isEnabled = false

            attachName.text = activity.getString(R.string.edit_message)
            attachIcon.setImageResource(R.drawable.ic_edit)
            sendButton.setImageResource(R.drawable.ic_done_black_24dp)
            attachImage.visibility = View.GONE
            attachText.text = text


            attachLyt.visibility = View.VISIBLE
            attachLine.visibility = View.VISIBLE
            // Spans are rebuilt from the stored entities so that formatting stays visible while
            // the message is being edited.
            val spannable = SpannableString(text)
            if (message.getEntities() != null) {
                for (mention in message.getEntities()!!) {
                    // Entities reaching past the body are skipped, because setSpan would throw on
                    // an end beyond the text. For example, an entity ending at 12 on a
                    // 10-character body gets no span.
                    if (text!!.length >= mention.getStart()!! && text.length >= mention.getEnd()!!) {
                        // getType() is used as an ordinal into EntityType.values(), so it must lie
                        // in 0 until values().size, or this throws ArrayIndexOutOfBoundsException.
                        val type = PublicMessage.Entity.EntityType.values()[mention.getType()]
                        if (type == PublicMessage.Entity.EntityType.PHONE_NUMBER || type == PublicMessage.Entity.EntityType.EMAIL || type == PublicMessage.Entity.EntityType.URL || type == PublicMessage.Entity.EntityType.URL_PREVIEW || type == PublicMessage.Entity.EntityType.HASH_TAG || type == PublicMessage.Entity.EntityType.ROLE || type == PublicMessage.Entity.EntityType.USER) {
                            // Link-like entities keep their Entity inside the span, so it can be
                            // read back later through getMention(). EXCLUSIVE_EXCLUSIVE stops text
                            // typed at either edge from joining the span.
                            spannable.setSpan(MentionedSpan(mention),
                                mention.getStart()!!, mention.getEnd()!!, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        } else if (type == PublicMessage.Entity.EntityType.BOLD) {
                            spannable.setSpan(StyleSpan(Typeface.BOLD), mention.getStart()!!, mention.getEnd()!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.ITALIC) {
                            spannable.setSpan(StyleSpan(Typeface.ITALIC), mention.getStart()!!, mention.getEnd()!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.CODE) {
                            spannable.setSpan(CustomFontSpan(ChatUiUtils.getCodeFont()), mention.getStart()!!, mention.getEnd()!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.UNDERLINE) {
                            spannable.setSpan(MyUnderlineSpan(), mention.getStart()!!, mention.getEnd()!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.STRIKE_THROUGH) {
                            spannable.setSpan(StrikethroughSpan(), mention.getStart()!!, mention.getEnd()!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.BOT_COMMAND) {
                        } else if (type == PublicMessage.Entity.EntityType.PRE) {
                        } else if (type == PublicMessage.Entity.EntityType.BANK_CARD) {
                        } else if (type == PublicMessage.Entity.EntityType.BLOCK_QUOTE) {
                        }
                    }
                }
            }
            chatEditText.setText(spannable)
            chatEditText.setSelection(text!!.length);
        }

    }






    /**
     * A separate subclass lets formatting underlines be found by type, apart from any plain
     * UnderlineSpan in the text.
     */
    private inner class MyUnderlineSpan : UnderlineSpan()

    private inner class MentionedSpan(private val mention: PublicMessage.Entity) :
        ForegroundColorSpan(-0xffff01) {

        fun getMention(): PublicMessage.Entity {
            return mention
        }
    }
}
