/*
 * Binds each RowSearch from the ChannelObject at its position and picks title and detail by kind
 * of chat: saved messages, direct message, or a group with its member count. DiffCallback matches
 * rows by id and rebinds them when title, member count, or the owner's name or status differs.
 */
package nexus.chatui.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.adapters.interfaces.NewOnItemClickListener
import nexus.chatui.widgets.rows.RowSearch

/**
 * Plain chat list for pickers: avatar, title and one line of detail per chat; a tap hands the
 * chat to listener.
 */
class SimpleChatAdapter(
    private val context: Context,
    private val listener: NewOnItemClickListener<ChannelObject>
) : ListAdapter<ChannelObject, SimpleChatAdapter.ViewHolder>(DiffCallback) {

    class ViewHolder(val row: RowSearch) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(RowSearch(context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = getItem(position)
        val row = holder.row
        when {
            channel.isSavedMessage -> {
                row.titleTv.text = context.getString(R.string.saved_messages)
                row.descTv.text = null
            }
            // Direct messages show the other party's name and status.
            channel.isDirectMessage -> {
                row.titleTv.text = channel.owner?.displayName ?: context.getString(R.string.user)
                row.descTv.text = channel.owner?.statusText
            }
            else -> {
                row.titleTv.text = channel.title
                // recipientsCount picks the plural form, and the same count is then formatted into
                // that text.
                val desc = context.resources.getQuantityText(R.plurals.mebers_count, channel.recipientsCount)
                row.descTv.text = String.format(desc.toString(), channel.recipientsCount)
            }
        }
        row.avatarView.showAvatar(channel, true)
        /**
         * The listener is set again on every bind. It passes the channel from this bind with the
         * position current at tap time, and a holder that has left the adapter ignores the tap.
         */
        row.setOnClickListener {
            if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(channel, holder.absoluteAdapterPosition, null)
            }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<ChannelObject>() {
        override fun areItemsTheSame(oldItem: ChannelObject, newItem: ChannelObject) = oldItem.id == newItem.id

        /**
         * Only these four fields decide whether a row with the same id is redrawn.
         */
        override fun areContentsTheSame(oldItem: ChannelObject, newItem: ChannelObject) =
            oldItem.title == newItem.title && oldItem.recipientsCount == newItem.recipientsCount &&
                oldItem.owner?.displayName == newItem.owner?.displayName &&
                oldItem.owner?.statusText == newItem.owner?.statusText
    }
}
