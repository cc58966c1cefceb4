/*
 * Shows a list of AccountObject entries as RowChannelRecipients rows, each with a category, avatar
 * and display name. Clicks go to an optional OnItemClickListener along with the row's current
 * position and the name it shows. DiffCallback compares accountId, displayName and state to decide
 * which rows to rebind. Clicks are ignored until setListener has been called.
 */
package us.jalrelin.app.ui.settings.privacy

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import nexus.chatui.widgets.rows.RowChannelRecipients
import nexus.core.models.AccountObject
import us.jalrelin.app.MainApplication
import us.jalrelin.app.R
import us.jalrelin.app.utils.OnItemClickListener

class PrivacyAccountAdapter(val context: Context) :
    ListAdapter<AccountObject, PrivacyAccountAdapter.ViewHolder>(DiffCallback) {

    private var listener: OnItemClickListener<AccountObject>? = null

    fun setListener(listener: OnItemClickListener<AccountObject>) {
        this.listener = listener
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        /**
         * The row is built in code with the adapter's context rather than inflated, so parent is
         * not used.
         */
        return ViewHolder(RowChannelRecipients(context))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = holder.itemView as RowChannelRecipients

        val recipient = getItem(position)
        row.nameLyt.showCategory(recipient!!)
        row.avatarImg.showAvatar(recipient, true)
        // A null displayName falls back to the R.string.user text.
        row.nameLyt.nameTv.text = recipient.displayName ?: context.getString(R.string.user)

        row.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, because
            // diffs can move the item; it is NO_POSITION while the holder is detached.
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            listener?.onItemClick(recipient, currentPosition, row.nameLyt.nameTv.text.toString())
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Clears any pending Glide avatar load so a recycled row cannot later receive the previous
        // account's image.
        Glide.with(MainApplication.instance).clear(
            (holder.itemView as RowChannelRecipients).avatarImg
        )
        super.onViewRecycled(holder)
    }

    companion object DiffCallback : DiffUtil.ItemCallback<AccountObject>() {

        override fun areItemsTheSame(oldItem: AccountObject, newItem: AccountObject): Boolean {
            return oldItem.accountId == newItem.accountId
        }

        override fun areContentsTheSame(oldItem: AccountObject, newItem: AccountObject): Boolean {
            // Changes to any field other than these three do not rebind the row.
            return oldItem.accountId == newItem.accountId &&
                    oldItem.displayName == newItem.displayName &&
                    oldItem.state == newItem.state
        }
    }
}
