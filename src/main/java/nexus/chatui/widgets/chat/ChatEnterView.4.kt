package nexus.chatui.widgets.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import java.util.Locale
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.ViewUtils
import nexus.chat.models.MessageObject
import nexus.chatui.ChatPlanRoute
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.emoji.ui.EmojiPopup

// This file is an excerpt of the ChatEnterView class. It covers how the send button and the
// audio/video button swap places with their animations, and how a composed message, its photos
// or its SMS text are sent through the delegate. Members used here but declared elsewhere:
//   fun getChatEditText(): MentionEditText
//   fun getReplyMsgId(): Long?
//   fun getMessageText(): String
//   fun closeAttachedMessage(clear: Boolean, animate: Boolean) (animate has a default)
//   fun getMentions(): ArrayList<PublicMessage.Entity>
//   interface ChatEnterViewDelegate
class ChatEnterView: FrameLayout, ChatBottomMenu.ChatBottomMenuDelegate,
    AppNotificationCenter.AppNotificationCenterDelegate {

    internal var activity: FragmentActivity
    private var selectedPhotos: ArrayList<ChatImageUtils.PhotoEntry>? = null
    private var sendMedia = false
    private var previewEnabled = false
    private var delegate: ChatEnterViewDelegate? = null
    private val theme: Theme

    private var attachedMessage: MessageObject? = null
    private var linkPreview: MessageObject.LinkPreview? = null

    private var lastTypingTimeSend: Long = 0

    internal val smsLyt: LinearLayout
    private var planNumber: String? = null
    internal var emojiView: EmojiPopup? = null
    private var selectedRoute: ChatPlanRoute? = null

    private var smsNumber: String? = null
    private val sms: String

    private val sendButton: ImageView
    private val edtProgressView: ProgressBar
    private lateinit var audioVideoButtonContainer: FrameLayout

    private var runningAnimation: AnimatorSet? = null
    private var runningAnimationType = 0
    private var isPaused = false

    /**
     * Picks which button is shown. In sendMedia mode the send button and the audio/video container
     * swap places, depending on whether there is text or a photo. Otherwise the send button stays
     * visible and is only enabled and tinted.
     */
    internal fun checkSendButton(animated: Boolean): Unit {
        // While paused, the end state is applied directly with no animation.
        val isShowAnim = animated && !isPaused
        val message: String = getMessageText()
        if (sendMedia) {
            val havePhotos: Boolean = (selectedPhotos?.size?:0) > 0
            if (message.isEmpty() && !havePhotos) {
                if (sendButton.visibility == View.VISIBLE) {
                    if (isShowAnim) {
                        // Type 2 means a swap toward the audio/video button is already running, so
                        // returning here keeps each keystroke from restarting it.
                        if (runningAnimationType == 2) {
                            return
                        }
                        // Cancelling fires the old set's listener while it is still the current
                        // one, so that listener clears the reference. Its end callback then finds
                        // a mismatch and leaves visibility alone.
                        if (runningAnimation != null) {
                            runningAnimation!!.cancel()
                            runningAnimation = null
                        }
                        // The container is made visible before it fades in so the growth is drawn;
                        // the send button is hidden only when the animation ends.
                        audioVideoButtonContainer.visibility = View.VISIBLE
                        runningAnimation = AnimatorSet()
                        runningAnimationType = 2
                        val animators: ArrayList<Animator> = ArrayList<Animator>()
                        animators.add(
                            ObjectAnimator
                                .ofFloat(audioVideoButtonContainer, "scaleX", 1f)
                        )
                        animators.add(
                            ObjectAnimator
                                .ofFloat(audioVideoButtonContainer, "scaleY", 1f)
                        )
                        animators.add(
                            ObjectAnimator
                                .ofFloat(audioVideoButtonContainer, "alpha", 1f)
                        )
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleX", 0.1f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleY", 0.1f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "alpha", 0.0f))
                        runningAnimation?.playTogether(animators)
                        runningAnimation?.duration = 150
                        runningAnimation?.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // The identity check lets only the current animation finalize
                                // visibility, so a replaced one cannot undo a newer swap.
                                if (runningAnimation != null && runningAnimation == animation) {
                                    sendButton.visibility = View.GONE
                                    audioVideoButtonContainer.visibility = View.VISIBLE
                                    runningAnimation = null
                                    runningAnimationType = 0
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    runningAnimation = null
                                }
                            }
                        })
                        runningAnimation?.start()
                    } else {
                        // The end values are written too, not just visibility, so a later animated
                        // swap starts from consistent scale and alpha.
                        sendButton.scaleX = 0.1f
                        sendButton.scaleY = 0.1f
                        sendButton.alpha = 0.0f
                        audioVideoButtonContainer.scaleX = 1.0f
                        audioVideoButtonContainer.scaleY = 1.0f
                        audioVideoButtonContainer.alpha = 1.0f
                        sendButton.visibility = View.GONE
                        audioVideoButtonContainer.visibility = View.VISIBLE
                    }
                }
            } else {
                if (audioVideoButtonContainer.visibility == View.VISIBLE) {
                    if (isShowAnim) {
                        // Types 1 and 3 both count as already moving toward the send button.
                        if (runningAnimationType == 1 || runningAnimationType == 3) {
                            return
                        }
                        if (runningAnimation != null) {
                            runningAnimation!!.cancel()
                            runningAnimation = null
                        }
                        runningAnimation = AnimatorSet()
                        val animators: ArrayList<Animator> = ArrayList<Animator>()
                        if (audioVideoButtonContainer.visibility == View.VISIBLE) {
                            animators.add(
                                ObjectAnimator.ofFloat(
                                    audioVideoButtonContainer,
                                    "scaleX", 0.1f
                                )
                            )
                            animators.add(
                                ObjectAnimator.ofFloat(
                                    audioVideoButtonContainer,
                                    "scaleY", 0.1f
                                )
                            )
                            animators.add(
                                ObjectAnimator.ofFloat(
                                    audioVideoButtonContainer,
                                    "alpha", 0.0f
                                )
                            )
                        }
                        // Type 1 marks a swap toward the send button.
                        runningAnimationType = 1
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleX", 1.0f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleY", 1.0f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "alpha", 1.0f))
                        // The send button is shown, enabled and tinted up front so its growth from
                        // 0.1 scale is visible. The container is hidden only on end.
                        sendButton.visibility = View.VISIBLE
                        sendButton.isEnabled = true
                        sendButton.setColorFilter(theme.getColor("key_primaryColor"))
                        runningAnimation?.playTogether(animators)
                        runningAnimation?.duration = 150
                        runningAnimation?.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    sendButton.visibility = View.VISIBLE
                                    audioVideoButtonContainer.visibility = View.GONE
                                    runningAnimation = null
                                    runningAnimationType = 0
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    runningAnimation = null
                                }
                            }
                        })
                        runningAnimation?.start()
                    } else {
                        audioVideoButtonContainer.scaleX = 0.1f
                        audioVideoButtonContainer.scaleY = 0.1f
                        audioVideoButtonContainer.alpha = 0.0f
                        sendButton.scaleX = 1.0f
                        sendButton.scaleY = 1.0f
                        sendButton.alpha = 1.0f
                        sendButton.visibility = View.VISIBLE
                        audioVideoButtonContainer.visibility = View.GONE
                    }
                }
            }
        } else {
            // Outside sendMedia mode the button never hides. With no text and no photos it stays
            // visible but is disabled and grey.
            sendButton.visibility = View.VISIBLE
            if (message.isEmpty() && (selectedPhotos?.size?:0) <= 0) {
                sendButton.isEnabled = false
                sendButton.setColorFilter(theme.getColor("key_greyColor"))
            } else {
                sendButton.isEnabled = true
                sendButton.setColorFilter(theme.getColor("key_primaryColor"))
            }
        }
    }

    /**
     * Photos take precedence. When any are selected, the text goes along as their caption and the
     * SMS and text paths are skipped.
     */
    private fun sendMessage(): Unit {
        val message: String = getMessageText()
        if (selectedPhotos!=null && selectedPhotos!!.size> 0) {
            // This sorts the selection in place, newest first by dateTaken, so the delegate
            // receives paths in that order.
            selectedPhotos?.sortByDescending { it.dateTaken }
            // A null path becomes "" so the list keeps one entry per photo. An empty caption is
            // passed as null.
            delegate?.needSendPhotos(
                ArrayList(selectedPhotos!!.map { it.path?: "" }),
                getMessageText().ifEmpty { null },
                getReplyMsgId(), getMentions()
            )
            // The delegate got a new list built by map, so clearing the selection afterwards does
            // not empty what was handed over.
            closeAttachedMessage(clear = true)
            selectedPhotos?.clear()
            getChatEditText().hint = this.context.getString(R.string.type_message)
            emojiView?.resetSelection()
            return
        }
        // With no photos and empty text, nothing is sent.
        if (message.isNotEmpty()) {
            lastTypingTimeSend = 0
            // The SMS path needs the SMS layout visible, a number set and at least 4 characters;
            // otherwise the text is sent as a normal message.
            if (smsLyt.visibility == View.VISIBLE && smsNumber!=null && message.length>=4) {
                // The sms keyword is stripped as written and in lower case. For example, sms + "
                // hello" leaves "hello", while a keyword alone leaves nothing and sends nothing.
                var txt: String = message.replace(sms, "")
                txt = txt.replace(sms.lowercase(Locale.getDefault()),"").trim()
                if (txt.trim().isNotEmpty()) {
                    // Without a selected route only an alert is shown, and the input stays as
                    // typed.
                    if (selectedRoute == null) {
                        ViewUtils.showAlertDialog(
                            context, null,
                            this.context.getString(R.string.sms_plan_not_found)
                        )
                    }else{
                        // When not connected nothing is sent. The input is not cleared on this
                        // path either way.
                        if (ChatUiUtils.isCoreConnected(activity)) {
                            // A progress bar takes the send button's place while the SMS is handed
                            // to the delegate.
                            sendButton.visibility = View.INVISIBLE
                            edtProgressView.visibility = View.VISIBLE
                            delegate?.needSendSms(
                                txt, smsNumber!!, planNumber, selectedRoute, getReplyMsgId(),
                                attachedMessage
                            )
                        }
                    }
                }
                val smsPrefix = sms + " "
            } else {
                delegate?.needSendText(
                    message, getReplyMsgId(), getMentions(),
                    linkPreview
                )
                previewEnabled = true
                closeAttachedMessage(clear = false)
                // Clearing the text before checkSendButton means that, in sendMedia mode, the
                // check sees an empty message and animates back to the audio/video button.
                getChatEditText().setText("")
                checkSendButton(true)
            }
        }
    }
}
