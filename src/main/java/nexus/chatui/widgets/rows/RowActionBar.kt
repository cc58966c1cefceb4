/*
 * Builds a 56 dp chat header row with an avatar on the left and a column holding a bold title, a
 * mute icon and a subtitle line that can show a typing spinner. setChannelInfo picks the avatar,
 * title and subtitle for saved messages, a direct chat, or a group or broadcast, and sends the
 * subtitle through setTitleInformation. setTyping builds a short activity notice and the subtitle
 * to return to, and setTitleInformation shows that notice for three seconds before restoring the
 * subtitle. The typingAnimation field is the shared state that lets a later non-typing subtitle
 * cancel a pending restore. Every visibility change is faded by toggle.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.github.ybq.android.spinkit.SpinKitView

import java.util.Date
import java.util.Locale

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.Theme.font_2
import nexus.appui.Theme.getColor
import nexus.appui.utils.ViewUtils.linearMatchMatch
import nexus.appui.utils.ViewUtils.linearMatchWrap
import nexus.appui.utils.ViewUtils.linearParams
import nexus.appui.utils.ViewUtils.linearWrapWrap
import nexus.appui.utils.ViewUtils.selectableResId
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils.getActionSprite
import nexus.chatui.utils.ChatUiUtils.getActionText
import nexus.chatui.utils.ChatUiUtils.getOnlineText
import nexus.chatui.utils.Dates
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

class RowActionBar(val ctx: Context) : LinearLayout(ctx) {
    val titleLyt: RowNameWithCategory
    val chatNotify: ImageView
    val avatarView: AvatarImageView
    val titleContainer: LinearLayout
    /**
     * Starts GONE and is faded in by the first non-typing subtitle; it is faded out when a typing
     * notice ends with no subtitle to restore.
     */
    val subTitleLyt: LinearLayout
    val typingProgress: SpinKitView
    val subTitleTv: ChatTextView
    private var lastTyping = 0
    /**
     * Non-null while a typing notice is on screen. Further typing calls are ignored until the
     * runnable or a non-typing subtitle clears it, so repeated events do not extend the 3000 ms
     * window.
     */
    private var typingAnimation: Runnable? = null

    init {
        setBackgroundResource(selectableResId(ctx))
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(56f)
        )
        isClickable = true
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        //--------------- Logo box
        avatarView = AvatarImageView(ctx)
        addView(avatarView, linearParams(42, 42).apply {
            this.setMargins(0, 0, dp(10f), 0)
        })

        //----------- Text Content
        titleContainer = LinearLayout(ctx)
        val txtLp = linearMatchMatch().apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // Takes the rest of the row after the avatar, and serves as the transition root when the
        // whole subtitle line fades in or out.
        addView(titleContainer, linearMatchMatch())
        titleContainer.gravity = Gravity.CENTER_VERTICAL
        titleContainer.orientation = LinearLayout.VERTICAL

        val nameLyt = LinearLayout(ctx)
        titleContainer.addView(nameLyt, linearWrapWrap())
        nameLyt.orientation = HORIZONTAL
        nameLyt.gravity = Gravity.CENTER_VERTICAL

        titleLyt = RowNameWithCategory(ctx).apply {
            nameTv.setTypeface(font_2, Typeface.BOLD)
        }
        nameLyt.addView(titleLyt, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        ))
        // Mute indicator, which setChannelInfo shows only for channels whose notifications are
        // disabled.
        chatNotify = ImageView(ctx).apply {
            visibility = GONE
            setImageResource(R.drawable.ic_volume_off_black_24dp)
            setColorFilter(getColor("key_textSecondaryColor"))
        }
        nameLyt.addView(chatNotify, linearParams(15, 15).apply {
            gravity = Gravity.CENTER_VERTICAL
            setMargins(dp(4f), 0, dp(4f), 0)
        })
        //-----------------Sub Title layout
        subTitleLyt = LinearLayout(ctx)
        subTitleLyt.visibility = GONE
        titleContainer.addView(subTitleLyt, linearMatchWrap())

        typingProgress = SpinKitView(ctx).apply {
            visibility = GONE
            setColor(getColor("key_actionBarText"))
        }
        subTitleLyt.addView(typingProgress, linearParams(18, 18).apply {
            setMarginEnd(dp(3f))
        })

        subTitleTv = ChatTextView(ctx)
        // Zero width with weight 1 lets the text fill what the spinner leaves, which gives the
        // marquee a bounded width to scroll in.
        subTitleLyt.addView(subTitleTv, linearParams(0, LayoutParams.WRAP_CONTENT, 1f))
        subTitleTv.apply {
            // A marquee only scrolls while the view is selected; setChannelInfo selects it for
            // direct-chat status text, and the scroll repeats three times.
            ellipsize = TextUtils.TruncateAt.MARQUEE
            freezesText = true
            marqueeRepeatLimit = 3
            setHorizontallyScrolling(true)
            setSingleLine(true)
            setTextColor(Theme.getColor("key_actionBarText"))
            textSize = 14f
            setEmojiSize(dp(16f))
        }
    }

    /**
     * Fills the header for one channel, where owner is the other account of a direct chat and is
     * ignored for other kinds. The title is written last, after any setTitleInformation call.
     */
    fun setChannelInfo(channel: ChannelObject, owner: AccountObject?) {
        var chatTitle: String? = ""
        if (channel.isSavedMessage) {
            avatarView.state.visibility = GONE
            avatarView.image.setImageResource(R.drawable.ic_saved_messages)
            subTitleTv.visibility = GONE
            titleLyt.categoryImg.visibility = GONE
            chatTitle = context.getString(R.string.saved_messages)
        } else if (channel.isDirectMessage) {
            avatarView.state.visibility = VISIBLE
            if (owner != null) {
                titleLyt.showCategory(owner)
                avatarView.showAvatar(owner, true)
                // Title order: the deleted-account string first, then displayName, then the
                // generic user string.
                chatTitle = if(owner.isDeleted) {
                    context.getString(R.string.deleted_account)
                } else {
                     owner.displayName ?: resources.getString(
                        R.string.user
                    )
                }
                if (owner.isRegistered) {
                    // An offline account shows its last-seen text. Otherwise the optional emoji
                    // and a space come first, followed by the custom status or the online string,
                    // so emoji "E" with no custom status gives "E " followed by the online string.
                    var info = ""
                    if (owner.state == PublicProfile.OnlineState.OFF.name) {
                        info += getOnlineText(context, owner.lastSeen)
                    } else {
                        info = if (owner.emoji.isNullOrEmpty()) {
                            ""
                        } else {
                            "${owner.emoji} "
                        }
                        info += if (owner.customStatus.isNullOrEmpty()) context.getString(
                            R.string.online
                        )
                        else {
                            owner.customStatus
                        }
                    }
                    // A non-null subtitle here also cancels any pending typing restore and fades
                    // subTitleLyt in, even when info is empty; the next line then hides only the
                    // text.
                    setTitleInformation(null, info, false, null)
                    subTitleTv.visibility = if (info.isEmpty()) GONE else VISIBLE
                    subTitleTv.isSelected = true
                } else {
                    // An unregistered account gets the invisible marker in the avatar's state slot
                    // and no subtitle text.
                    avatarView.state.setImageResource(R.drawable.ic_invisible)
                    subTitleTv.visibility = GONE
                }
            } else {
                avatarView.state.visibility = GONE
                subTitleTv.visibility = GONE
                titleLyt.categoryImg.visibility = GONE
            }

            // Also covers a null owner, where no title was chosen above.
            if (chatTitle.isNullOrEmpty()) {
                chatTitle = resources.getString(R.string.user)
            }
        } else {
            avatarView.showAvatar(channel, true)
            avatarView.state.visibility = GONE
            chatTitle = channel.title
            if(chatTitle == null) {
                chatTitle = if(channel.isBroadcast) {
                    resources.getString(R.string.channel)
                }
                else {
                    resources.getString(R.string.group)
                }
            }

            // getQuantityString picks the plural form for recipientsCount, and format then inserts
            // the count, so a count of 5 selects the form for 5 and fills in 5.
            val membersCount = resources.getQuantityString(
                R.plurals.mebers_count,
                channel.recipientsCount
            ).format(channel.recipientsCount)
            setTitleInformation(chatTitle, membersCount, false, null)
        }
        chatNotify.visibility = if (channel.isNotifyEnabled) GONE else VISIBLE

        titleLyt.nameTv.text = chatTitle
    }

    /** Sets the chat title and subtitle.
     * While typing, [typeText] is shown with the progress indicator for three seconds,
     * then the subtitle is restored, or the subtitle layout is hidden when there is none.
     * */
    fun setTitleInformation(title: String?, subTitle: String?, typing: Boolean, typeText: String?) {
        // A null title leaves the current name in place, which is how setChannelInfo and setTyping
        // update only the subtitle.
        if (title != null) {
            titleLyt.nameTv.text = title
        }

        if (typing) {
            // While a notice is pending, the first typeText and the subTitle captured below are
            // kept, and later values are dropped.
            if (typingAnimation == null) {
                typingAnimation = object : Runnable {
                    override fun run() {
                        // A non-typing subtitle clears typingAnimation and a later notice replaces
                        // it, so a stale runnable that still fires leaves the views alone.
                        if (typingAnimation !== this) return
                        // With nothing to restore, the whole subtitle line fades out; otherwise
                        // only the spinner hides and the captured subtitle returns.
                        if (subTitle == null) {
                            toggle(titleContainer, subTitleLyt, false)
                        } else {
                            toggle(subTitleLyt, typingProgress, false)
                            subTitleTv.text = subTitle
                        }
                        typingAnimation = null
                    }
                }
                subTitleTv.text = typeText
                // Only the spinner is faded in, so subTitleLyt must already be visible, as it is
                // after a non-typing subtitle, for the notice to appear.
                toggle(subTitleLyt, typingProgress, true)
                // Schedules the restore with a delay of 3000, the three seconds the notice stays
                // up.
                AppUIController.runOnUIThread(typingAnimation!!, 3000)
            }
        } else {
            // Outside typing, a null subtitle changes nothing but the title.
            if (subTitle != null) {
                if (subTitleTv.animation != null) {
                    subTitleTv.clearAnimation()
                }
                // Clearing the reference cancels the pending restore, because its identity check
                // then fails; the spinner is hidden here instead.
                if (typingAnimation != null) {
                    typingAnimation = null
                    toggle(subTitleLyt, typingProgress, false)
                }
                subTitleTv.text = subTitle
                toggle(titleContainer, subTitleLyt, true)
            }
        }
    }

    /**
     * Fades only view over 400 ms. beginDelayedTransition records root's current state, so it must
     * run before the visibility change for that change to be animated.
     */
    private fun toggle(root: ViewGroup, view: View, show: Boolean) {
        val fade = Fade()
        fade.duration = 400
        fade.addTarget(view)
        TransitionManager.beginDelayedTransition(root, fade)
        view.visibility = if (show) VISIBLE else GONE
    }

    /**
     * @param action Pair<AccountObject, ChannelActionNotify.Params>
     * AccountObject = the acting account and Params = notification data
     */
    fun setTyping(channel: ChannelObject, action: Pair<AccountObject?, ChannelActionNotify.Params>) {
        // The action text and the spinner sprite both come from actionType, and the spinner is
        // hidden when the action has no sprite. That visibility is set at once and is not faded.
        var typeText: String? = getActionText(context, action.second.actionType)
        val sprite = getActionSprite(action.second.actionType)
        typingProgress.visibility = if (sprite == null) GONE else {
            typingProgress.indeterminateDrawable = sprite
            VISIBLE
        }
        if (channel.isDirectMessage) {
            // The restore subtitle for a direct chat is the actor's presence, rebuilt here without
            // the emoji or custom status that setChannelInfo shows. With no actor, it is a
            // relative-time string for the current moment.
            var typingText: String? = Dates.getRelativeTimeSpanString(Date().time).toString()
            if (action.first != null) {
                typingText = if (action.first!!.state == PublicProfile.OnlineState.OFF.name) {
                    getOnlineText(context, action.first!!.lastSeen)
                } else {
                    context.getString(R.string.online)
                }
            }
            setTitleInformation(null, typingText, true, typeText)

        } else if (action.first != null) {
            val displayName = action.first?.displayName
            if (displayName != null) {
                // Puts the actor's name before the action text lowercased with Locale.ROOT, so an
                // actor named X with action text "Typing" gives "X typing".
                typeText = String.format(
                    "%s %s",
                    displayName,
                    typeText!!.lowercase(Locale.ROOT)
                )
            }
            val membersCount = resources.getQuantityString(
                R.plurals.mebers_count,
                channel.recipientsCount
            ).format(channel.recipientsCount)
            // The member-count line is the subtitle restored when the notice ends.
            setTitleInformation(null, membersCount, true, typeText)
        }
    }
}
