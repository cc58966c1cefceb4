/*
 * Draws the chat list from pages supplied through SlidingListAdapter. Each ViewHolder owns one
 * ChatRow, a view tree built in code. bind fills the row from a ChannelObject, then asks the
 * fragment's view model for a last message or direct-message owner name the channel lacks.
 * showTyping overwrites only the message line and its colour. DiffCallback compares a fixed set of
 * fields, so a row with the same id is rebound only when one of them changes.
 */
package nexus.chatui.chatlist

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.pagination.SlidingListAdapter
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.R
import nexus.chatui.adapters.interfaces.NewOnItemClickListener
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

/**
 * The chat list: one row per chat with its avatar, title, last message or draft, time, unread
 * count and mute and pin marks. Pages come from slidingData.
 */
class ChatListAdapter(
    private val fragment: Fragment,
    private val listener: NewOnItemClickListener<ChannelObject>,
    slidingData: ChatListSlidingData
) : SlidingListAdapter<ChannelObject, ChatListAdapter.ViewHolder>(AsyncDifferConfig.Builder(DiffCallback).build(), slidingData) {

    /**
     * A fresh ChatRow per holder; requireContext throws if the fragment is not attached when a
     * holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(ChatRow(fragment.requireContext()))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    inner class ViewHolder(val view: ChatRow) : RecyclerView.ViewHolder(view) {

        fun bind(channel: ChannelObject, position: Int) {
            view.bind(channel)
            // What the row lacks is asked for once; the list takes it in when it comes. A DM's
            // owner may be the nameless stand-in the store keeps while its profile is on the way:
            // a profile that came before the row was listed never reached the list.
            val viewModel = (fragment as ChatListFragment).viewModel
            // Both lastMessageId and channelId are needed; if either is null, no load is asked
            // for.
            if (channel.lastMessage == null) channel.lastMessageId?.let { id -> channel.channelId?.let { viewModel.loadMessage(it, id) } }
            // Only a direct message whose owner has no display name and whose ownerId is known
            // triggers a profile load.
            if (channel.isDirectMessage && channel.owner?.displayName == null) channel.ownerId?.let { viewModel.loadAccount(it) }
            view.setOnClickListener {
                // The position is read at tap time and the item comes from currentList. A tap
                // follows the list as it stands then, not the channel this bind received, and the
                // title text shown is passed along.
                val index = bindingAdapterPosition
                if (index != RecyclerView.NO_POSITION) listener.onItemClick(currentList[index], index, view.titleTv.text.toString())
            }
            view.setOnLongClickListener {
                val index = bindingAdapterPosition
                if (index != RecyclerView.NO_POSITION) listener.onItemLongClick(currentList[index], index)
                // Returning true marks the long press handled, so no ordinary click follows it.
                true
            }
        }

        /**
         * Lets the list change one visible row's message line through its holder without rebinding
         * it.
         */
        fun showTyping(channel: ChannelObject, action: Pair<AccountObject, ChannelActionNotify.Params>) =
            view.showTyping(channel, action)
    }

    /**
     * One chat row.
     */
    class ChatRow(context: Context) : LinearLayout(context) {
        val avatarView = AvatarImageView(context)
        /**
         * Public because the click handler reads its text.
         */
        val titleTv = TextView(context)
        private val muteImg = ImageView(context)
        private val statusImg = ImageView(context)
        private val timeTv = TextView(context)
        private val messageTv = ChatTextView(context)
        private val pinImg = ImageView(context)
        private val badgeTv = TextView(context)

        init {
            val p10 = Theme.dp(10f)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(p10, Theme.dp(8f), p10, Theme.dp(8f))
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundResource(ViewUtils.selectableResId(context))
            addView(avatarView, ViewUtils.linearParams(52, 52))

            val textLyt = LinearLayout(context)
            textLyt.orientation = VERTICAL
            textLyt.setPadding(p10, 0, 0, 0)
            // Width 0 with weight 1 lets the text column take whatever space the avatar leaves.
            addView(textLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val topLyt = LinearLayout(context)
            topLyt.gravity = Gravity.CENTER_VERTICAL
            textLyt.addView(topLyt, ViewUtils.linearMatchWrap())
            titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
            titleTv.textSize = 16f
            titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
            titleTv.isSingleLine = true
            titleTv.ellipsize = TextUtils.TruncateAt.END
            // The title gets the rest of the top line's width and ellipsizes, so the mute, status
            // and time marks keep their size.
            topLyt.addView(titleTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            muteImg.setImageResource(R.drawable.ic_volume_off_black_24dp)
            muteImg.setColorFilter(Theme.getColor("key_greyColor"))
            topLyt.addView(muteImg, ViewUtils.linearParams(16, 16))
            statusImg.setColorFilter(Theme.getColor("key_primaryColor"))
            topLyt.addView(statusImg, ViewUtils.linearParams(16, 16).apply { leftMargin = Theme.dp(4f) })
            timeTv.textSize = 13f
            timeTv.typeface = Theme.font_2
            timeTv.setTextColor(Theme.getColor("key_greyColor"))
            timeTv.setPadding(Theme.dp(4f), 0, 0, 0)
            topLyt.addView(timeTv, ViewUtils.linearWrapWrap())

            val bottomLyt = LinearLayout(context)
            bottomLyt.gravity = Gravity.CENTER_VERTICAL
            textLyt.addView(bottomLyt, ViewUtils.linearMatchWrap().apply { topMargin = Theme.dp(3f) })
            messageTv.textSize = 14f
            messageTv.typeface = Theme.font_2
            messageTv.setEmojiSize(Theme.dp(18f))
            messageTv.setTextColor(Theme.getColor("key_greyColor"))
            messageTv.isSingleLine = true
            messageTv.ellipsize = TextUtils.TruncateAt.END
            // Likewise the message line shrinks and ellipsizes before the pin and badge do.
            bottomLyt.addView(messageTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            pinImg.setImageResource(R.drawable.ic_pin)
            pinImg.setColorFilter(Theme.getColor("key_greyColor"))
            bottomLyt.addView(pinImg, ViewUtils.linearParams(18, 18))
            badgeTv.textSize = 12f
            badgeTv.gravity = Gravity.CENTER
            // A minimum width equal to the height keeps a one-character badge at least as wide as
            // it is tall.
            badgeTv.minWidth = Theme.dp(22f)
            badgeTv.setPadding(Theme.dp(5f), 0, Theme.dp(5f), 0)
            badgeTv.setTextColor(Color.WHITE)
            bottomLyt.addView(badgeTv, ViewUtils.linearWrapWrap().apply {
                height = Theme.dp(22f)
                leftMargin = Theme.dp(4f)
            })
        }

        fun bind(channel: ChannelObject) {
            avatarView.showAvatar(channel, true)
            titleTv.text = title(channel)
            // The mute mark appears when notifications for the chat are off.
            muteImg.visibility = if (channel.isNotifyEnabled) GONE else VISIBLE
            pinImg.visibility = if (channel.isPinned) VISIBLE else GONE
            val last = channel.lastMessage
            // Time falls back to the channel's updatedAt when no last message is loaded yet.
            timeTv.text = Dates.getChatTime(last?.createdAt ?: channel.updatedAt)

            // Own last messages show whether they were delivered or seen.
            val mine = last != null && last.ownerId == NCPCore.getInstance().currentAccount?.accountId
            statusImg.visibility = if (mine) VISIBLE else GONE
            // mine being true already implies last is not null.
            if (mine) statusImg.setImageResource(
                when (last!!.status) {
                    PublicMessage.MessageStatus.SEEN -> R.drawable.ic_status_seen
                    // Every status other than SEEN and UNSENT shows as delivered.
                    PublicMessage.MessageStatus.UNSENT -> R.drawable.ic_status_waiting
                    else -> R.drawable.ic_status_delivered
                }
            )

            // The colour is reset on each bind because showTyping switches it to the primary
            // colour and rows are reused.
            messageTv.setTextColor(Theme.getColor("key_greyColor"))
            // A non-empty draft takes the place of the last message.
            messageTv.text = if (!channel.draft.isNullOrEmpty()) {
                "${context.getString(R.string.draft)}: ${channel.draft}"
            } else last?.let { lastMessageText(it) } ?: ""

            val unread = channel.unReadCount
            badgeTv.visibility = if (unread > 0 || channel.mentionCount > 0) VISIBLE else GONE
            // A mention outranks the count. Otherwise counts above 999 are capped, so 1200 reads
            // 999+, and 0 unread with a mention still shows @.
            badgeTv.text = if (channel.mentionCount > 0) "@" else if (unread > 999) "999+" else unread.toString()
            // The badge turns grey when the chat is muted.
            badgeTv.background = ViewUtils.getRect(
                Theme.getColor(if (channel.isNotifyEnabled) "key_primaryColor" else "key_greyColor"), Theme.dp(11f)
            )
        }

        /**
         * Shows what a member is doing in the chat (typing, recording...) in place of the last
         * message, with the member's name in groups; the list binds the row again later.
         */
        fun showTyping(channel: ChannelObject, action: Pair<AccountObject, ChannelActionNotify.Params>) {
            // If getActionText rejects the action type, or the text comes back empty, the row
            // stays as it was.
            val text = try {
                ChatUiUtils.getActionText(context, action.second.actionType)
            } catch (e: IllegalArgumentException) {
                return
            }
            if (text.isEmpty()) return
            val name = action.first.displayName ?: context.getString(R.string.user)
            // Direct messages and saved messages leave the name out and show just the action text.
            messageTv.text = if (channel.isDmOrSaved) text else "$name $text"
            messageTv.setTextColor(Theme.getColor("key_primaryColor"))
        }

        /**
         * Order matters: saved messages and direct messages ignore channel.title, and only an
         * unnamed chat falls back to the channel or group word.
         */
        private fun title(channel: ChannelObject): String = when {
            channel.isSavedMessage -> context.getString(R.string.saved_messages)
            channel.isDirectMessage -> channel.owner?.displayName ?: context.getString(R.string.user)
            !channel.title.isNullOrEmpty() -> channel.title!!
            channel.isBroadcast -> context.getString(R.string.channel)
            else -> context.getString(R.string.group)
        }

        private fun lastMessageText(message: MessageObject): String {
            // State 2 shows as the deleted notice whatever the message type.
            if (message.state == 2) return context.getString(R.string.action_msg_deleted)
            val label = when (message.type) {
                PublicMessage.MessageType.IMAGE -> R.string.photo
                PublicMessage.MessageType.VIDEO -> R.string.video
                PublicMessage.MessageType.AUDIO -> R.string.audio
                PublicMessage.MessageType.VOICE -> R.string.voice
                PublicMessage.MessageType.LOCATION -> R.string.location
                PublicMessage.MessageType.CONTACT -> R.string.contact
                PublicMessage.MessageType.STICKER -> R.string.sticker
                PublicMessage.MessageType.FILE -> R.string.file
                PublicMessage.MessageType.GIF -> R.string.gif
                PublicMessage.MessageType.CALL -> R.string.call
                PublicMessage.MessageType.PAYMENT -> R.string.payment
                else -> null
            }
            val body = message.body
            // An image with body hi reads as the photo label, a colon and hi. An image with no
            // body shows just the label. A type without a label shows its body, or nothing.
            return when {
                label == null -> body ?: ""
                body.isNullOrEmpty() -> context.getString(label)
                else -> "${context.getString(label)}: $body"
            }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<ChannelObject>() {
        override fun areItemsTheSame(oldItem: ChannelObject, newItem: ChannelObject) = oldItem.id == newItem.id

        /**
         * Rows with the same id are left as they are unless one of these fields differs.
         */
        override fun areContentsTheSame(oldItem: ChannelObject, newItem: ChannelObject) =
            oldItem.updatedAt == newItem.updatedAt && oldItem.unReadCount == newItem.unReadCount &&
                    oldItem.mentionCount == newItem.mentionCount && oldItem.lastMessageId == newItem.lastMessageId &&
                    oldItem.lastMessage?.status == newItem.lastMessage?.status && oldItem.title == newItem.title &&
                    oldItem.isPinned == newItem.isPinned && oldItem.deliveryOption == newItem.deliveryOption &&
                    oldItem.draft == newItem.draft && oldItem.owner?.displayName == newItem.owner?.displayName
    }
}
