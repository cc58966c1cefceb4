package nexus.chatui.widgets.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.chat.getChatKit
import nexus.chat.methods.LinkPreview
import nexus.chat.methods.TenorMedia
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatPlanRoute
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Currency
import nexus.core.util.UIObserver
import nexus.core.util.formattedAmount

class ChatEnterView(context: Context) : FrameLayout(context), ChatBottomMenu.ChatBottomMenuDelegate, AppNotificationCenter.AppNotificationCenterDelegate {
    lateinit var activity: FragmentActivity
    private lateinit var theme: Theme
    lateinit var planRoutes: List<ChatPlanRoute>
    private lateinit var sms: String
    private lateinit var bag: CompositeDisposable

    lateinit var channel: ChannelObject

    private lateinit var paint: Paint
    private lateinit var paintRecord: Paint
    private lateinit var redDotPaint: Paint
    private lateinit var rect: RectF

    private var micDrawable: Drawable? = null

    private lateinit var linkLyt: LinearLayout
    private lateinit var linkTitle: TextView
    private lateinit var linkText: ChatTextView
    private lateinit var linkLine: View
    private lateinit var planLyt: LinearLayout
    private lateinit var planIcon: ImageView
    private lateinit var planNameTv: TextView
    private lateinit var planNumberTv: TextView
    private lateinit var planPriceTv: TextView
    private lateinit var planLine: View

    private lateinit var smsCountTv: TextView
    private lateinit var smsSymbolTv: TextView

    private var lastLink: String? = null
    private var linkPreview: MessageObject.LinkPreview? = null

    private var selectedPhotos: ArrayList<ChatImageUtils.PhotoEntry>? = null
    private var previewEnabled = false

    var selectedRoute: ChatPlanRoute? = null
    private var planNumber: String? = null

    companion object {
        val LOCATION = 4
    }

    // 160 characters per SMS, 70 when the text contains any non-ASCII character
    private fun calculateSmsCount() {

        var messageSymbolCount = 160

        val text = messageText

        // The sms marker is removed in its given and lower-case forms before counting, so it never
        // uses up message length.
        val messageText = text.replace(sms, "").replace(sms.lowercase(Locale.getDefault()), "").trim()

        var smsCount = 1

        if (isUnicode(messageText)) messageSymbolCount = 70

        val textLength = messageText.length

        if (textLength >= messageSymbolCount) smsCount = textLength / messageSymbolCount

        smsCount += if (textLength / messageSymbolCount > 0) 1 else 0

        if (smsCount > 1) {
            smsCountTv.visibility = View.VISIBLE
            smsCountTv.text = (smsCount).toString()
        } else {
            smsCountTv.visibility = View.GONE
        }

        // Characters left across all counted messages; for the 200-character case that is 2 * 160
        // - 200 = 120.
        smsSymbolTv.text = ((messageSymbolCount * smsCount) - messageText.trim().length).toString()

    }

    /**
     * True as soon as any char is above 0x7F; empty text returns false and so counts against the
     * 160 limit.
     */
    private fun isUnicode(emojiStr: String): Boolean {
        for (c in emojiStr.toCharArray()) {
            if (c > '\u007f') return true
        }
        return false
    }

    private fun checkLinkPreview(messageText: String) {

        if (previewEnabled) {

            // Only the first URL in the text is previewed.
            var url = getUrls(messageText).firstOrNull()?.value

            if (url != null) {

                // Offline, nothing changes and any preview already shown stays.
                if (NCPCore.instance.network.isConnected()) {
                    // lastLink is set before the request starts, so further edits with the same
                    // URL do not send it again.
                    if (url != lastLink) {
                        lastLink = url
                        bag.add(NCPCore.instance.getChatKit().channel.requestLinkInfo(lastLink!!)
                            .subscribeWith(object : UIObserver<LinkPreview.Response>() {
                                override fun onNext(result: LinkPreview.Response) {
                                    val description = result.description ?: activity.getString(R.string.description)
                                    linkText.text = result.description ?: activity.getString(R.string.description)
                                    linkLyt.visibility = View.VISIBLE
                                    linkLine.visibility = View.VISIBLE

                                    // Title falls back from title to siteName to the URL itself.
                                    val title = result.title ?: result.siteName ?: url

                                    linkTitle.text = title
                                    linkPreview = MessageObject.LinkPreview(url, title, description, result.images?.firstOrNull())
                                }

                                // A failed lookup clears lastLink through closeLink, so the same
                                // URL is requested again on the next edit.
                                override fun onError(e: Throwable) {
                                    closeLink()
                                }
                            }))
                    }
                }

            } else {
                closeLink()
            }
        } else {
            // With previews off, only the stored preview is dropped; the link views keep their
            // current visibility.
            linkPreview = null
        }

    }

    private fun closeLink() {
        linkLine.visibility = View.GONE
        lastLink = null
        linkLyt.visibility = View.GONE
        if (linkPreview != null) {
            linkPreview = null
        }
    }


    private fun loadSmsPlans(phoneNumber: String) {
        // planRoutes must already be initialised; once it holds routes, no reload happens.
        if (planRoutes.isNotEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            // planRoutes keeps its previous list until this blocking call returns on the IO
            // dispatcher.
            planRoutes = NCPCore.instance.getChatKit().channel.loadSmsPlansBlock(phoneNumber)
        }
    }

    internal fun setPlan(profilePlanId: String, title: String?, icon: String?, number: String?, isPackage: Boolean = false) {
        // Touches views, so it is posted to the UI thread whatever thread calls it.
        activity.runOnUiThread {
            selectedRoute = planRoutes.firstOrNull { it.profilePlanId() == profilePlanId }
            // The matched route's caller id wins over the passed number; either one is converted
            // to E.164.
            planNumber = (selectedRoute?.callerId() ?: number)?.e164Number()
            planNameTv.text = title
            icon?.let { ChatUiUtils.loadImage(it, planIcon) }

            // Packages show the remaining SMS count. A missing route leaves the old price text in
            // place here, whereas the rate branch clears it.
            if (isPackage)
                selectedRoute?.`package`?.let {
                    planPriceTv.text = "${it.available}\n${context.getString(R.string.sms)}"
                }
            else
                selectedRoute?.route?.let {
                    // No rate gives an empty price; a rate without a currency is formatted as USD.
                    planPriceTv.text = it.rate?.let { it1 -> formattedAmount(it1, it.currency ?: Currency.USD) }
                        ?: ""
                } ?: apply {
                    planPriceTv.text = ""
                }


            planNumber?.let {
                planNumberTv.text = it.toDisplayNumber()
                planNumberTv.visibility = View.VISIBLE
            } ?: apply { planNumberTv.visibility = View.GONE }

            planLyt.visibility = View.VISIBLE
            planLine.visibility = View.VISIBLE
        }


    }

    /**
     * Blinking red dot; its alpha moves between 0 and 1 at a rate set by elapsed wall-clock time,
     * not by frame count.
     */
    private inner class RecordDot(context: Context) : View(context) {
        private var localAlpha = 0f
        private var isIncr = false
        private var lastUpdateTime: Long = 0

        init {
            redDotPaint.color = -2468275
        }

        fun resetAlpha() {
            localAlpha = 1.0f
            lastUpdateTime = System.currentTimeMillis()
            isIncr = false
            invalidate()
        }

        // Blinks the dot by fading its alpha down and up again
        override fun onDraw(canvas: Canvas) {
            redDotPaint.alpha = (255 * localAlpha).toInt()
            val dt = System.currentTimeMillis() - lastUpdateTime
            if (!isIncr) {
                // 400 ms per full fade, so one off-and-on cycle takes about 800 ms whatever the
                // frame rate.
                localAlpha -= dt / 400.0f
                if (localAlpha <= 0.0f) {
                    localAlpha = 0.0f
                    isIncr = true
                }
            } else {
                localAlpha += dt / 400.0f
                if (localAlpha >= 1.0f) {
                    localAlpha = 1.0f
                    isIncr = false
                }
            }
            lastUpdateTime = System.currentTimeMillis()
            // Radius 5dp centred at (5dp, 5dp), so the view needs at least 10dp on each side.
            canvas.drawCircle(Theme.dp(5.0f).toFloat(), Theme.dp(5.0f).toFloat(), Theme.dp(5.0f).toFloat(), redDotPaint)
            // Requests the next frame at once, so the dot keeps animating for as long as it is
            // drawn.
            invalidate()
        }
    }

    private inner class RecordCircle @SuppressLint("ResourceType") constructor(context: Context) : View(context) {
        private var lockAnimatedTranslation = 0f

        private var startTranslation = 0f

        var scale = 0f
            set(value) {
                field = value
                invalidate()
            }

        var isSendButtonVisible = false
            private set

        init {
            paint.color = theme.getColor("key_primaryColor")
            paintRecord.color = 0x0D000000
            micDrawable = resources.getDrawable(R.drawable.ic_mic_black_24dp).mutate()
            micDrawable?.colorFilter = PorterDuffColorFilter(-0x1, PorterDuff.Mode.MULTIPLY)
        }

        fun setSendButtonInvisible() {
            isSendButtonVisible = false
            invalidate()
        }

        // Returns 0 when reset, 1 while dragging and 2 once the lock distance is reached
        fun setLockTranslation(translation: Float): Int {
            // 10000 is the reset value; -1 then marks that the next call records the drag start.
            if (translation == 10000f) {
                isSendButtonVisible = false
                lockAnimatedTranslation = -1f
                startTranslation = -1f
                invalidate()
                return 0
            }
            // Once locked, the state stays at 2 until the next reset.
            if (isSendButtonVisible) {
                return 2
            }
            if (lockAnimatedTranslation == -1f) {
                startTranslation = translation
            }
            lockAnimatedTranslation = translation
            invalidate()
            // Locks after a drag of 57dp in the decreasing-translation direction measured from the
            // start.
            if (startTranslation - lockAnimatedTranslation >= Theme.dp(57f)) {
                isSendButtonVisible = true
                return 2
            }
            return 1
        }

        override fun onDraw(canvas: Canvas) {
            val cx = measuredWidth / 2
            val cy = Theme.dp(170f)
            var aty = 0f
            if (lockAnimatedTranslation != 10000f) {
                // Drag offset clamped to 0..57dp; the circle rises from 170dp by this amount.
                aty = Math.max(0, (startTranslation - lockAnimatedTranslation).toInt()).toFloat()
                if (aty > Theme.dp(57f)) {
                    aty = Theme.dp(57f).toFloat()
                }
            }
            var cx2 = cy - aty.toInt()
            val alpha: Float
            val scale2: Float
            // Scale curve: 0..0.5 grows size and alpha from 0 to 1, 0.5..0.75 shrinks to 0.9,
            // 0.75..1 returns to 1. For example, scale 0.625 gives 0.95.
            if (scale <= 0.5f) {
                alpha = scale / 0.5f
                scale2 = alpha
            } else if (scale <= 0.75f) {
                scale2 = 1.0f - (scale - 0.5f) / 0.25f * 0.1f
                alpha = 1.0f
            } else {
                scale2 = 0.9f + (scale - 0.75f) / 0.25f * 0.1f
                alpha = 1.0f
            }
            canvas.drawCircle(measuredWidth / 2.toFloat(), cx2.toFloat(), Theme.dp(42f) * scale2, paint)
            micDrawable?.setBounds(cx - micDrawable!!.intrinsicWidth / 2, cx2 - micDrawable!!.intrinsicHeight / 2, cx + micDrawable!!.intrinsicWidth / 2, cx2 + micDrawable!!.intrinsicHeight / 2)
            micDrawable?.alpha = (255 * alpha).toInt()
            micDrawable?.draw(canvas)
            // Fraction of the lock distance covered, from 0 to 1.
            val f = aty / Theme.dp(57f)
            var lockY = if (isSendButtonVisible) {
                Theme.dp(57f) + (Theme.dp(30f) * (1.0f - scale2) - aty + Theme.dp(20f) * (1.0f - f)).toInt()
            } else {
                Theme.dp(57f) + (Theme.dp(30f) * (1.0f - scale2)).toInt() - aty.toInt()
            }

            // The rounded square is drawn only in the locked state.
            if (isSendButtonVisible) {
                redDotPaint.alpha = 255
                rect[(cx - Theme.dp2(6.5f)).toFloat(), (lockY + Theme.dp(9f)).toFloat(), (cx + Theme.dp(6.5f)).toFloat()] = lockY + Theme.dp(22f).toFloat()
                canvas.drawRoundRect(rect, Theme.dp(1f).toFloat(), Theme.dp(1f).toFloat(), redDotPaint)
            }

        }
    }

    private inner class MyUnderlineSpan : UnderlineSpan()

    /**
     * Keeps the mention entity attached to the coloured range in the text.
     */
    private inner class MentionedSpan(val mention: PublicMessage.Entity) : ForegroundColorSpan(Color.BLUE)

    /**
     * Callbacks through which this view hands composed content and requests to its host.
     */
    interface ChatEnterViewDelegate {
        fun needSendLocation(name: String, lat: Double, lng: Double, replyMessageId: Long?)
        fun needSendContact(name: String, number: String, accountId: String, replyMessageId: Long?)
        fun needSendText(text: String, replyMessageId: Long?, mentions: java.util.ArrayList<PublicMessage.Entity>, linkPreview: MessageObject.LinkPreview)
        fun needSendSms(text: String, number: String, planNumber: String, selectedRoute: ChatPlanRoute, replyMessageId: Long?, message: MessageObject)
        fun needSendGif(gif: TenorMedia, text: String, replyMessageId: Long?, mentions: java.util.ArrayList<PublicMessage.Entity>)
        fun needSendSticker(stickerId: String?, replyMessageId: Long?)
        fun needSendVoice(voice: PublicMessage.MessageMedia.MediaVoice, replyMessageId: Long?)
        fun needSendVideo(video: String, text: String, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>)
        fun needSendPhotos(selectedPhotos: java.util.ArrayList<String>, text: String, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>)
        fun needSendFiles(files: ArrayList<String>, replyMessageId: Long?)
        fun needSendAction(action: PublicMessage.MessageAction?)
        fun needSearchGif()
        fun needShowPayments()
        fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int): Boolean
        fun needEditMessage(messageId: Long, text: String, mentions: ArrayList<PublicMessage.Entity>)
        fun needSelectMessage(attachedMessageId: Long)
    }


}
