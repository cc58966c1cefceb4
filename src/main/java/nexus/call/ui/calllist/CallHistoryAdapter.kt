/*
 * Shows call history in a RecyclerView, one RowCallHistory per CallObject. The diff callback
 * decides which rows change, and onBindViewHolder sends each one to ViewHolder.bind, either with
 * the list item or with a CallObject payload. Bind draws the call, sets a debounced click that
 * reports the row's current item to the listener, and shows a date header only where the date
 * changes.
 */
package nexus.call.ui.calllist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.utils.setDebounceClickListener
import nexus.call.models.CallObject
import nexus.call.ui.views.RowCallHistory
import nexus.call.utils.Dates
import nexus.call.utils.OnItemClickListener

class CallHistoryAdapter(val context: Context, var listener: OnItemClickListener<CallObject, String>) : ListAdapter<CallObject, CallHistoryAdapter.ViewHolder>(DiffCallback) {
    /**
     * Rows match by id. Contents compare only these start, connect, end, state and caller fields,
     * so a change to any other field does not rebind the row.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<CallObject>() {
        override fun areItemsTheSame(oldItem: CallObject, newItem: CallObject): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: CallObject, newItem: CallObject): Boolean {
            return (oldItem.startedAt == newItem.startedAt
                    && oldItem.connectedAt == newItem.connectedAt
                    && oldItem.state == newItem.state
                    && oldItem.endedAt == newItem.endedAt
                    && oldItem.caller?.state == newItem.caller?.state
                    && oldItem.caller?.displayName == newItem.caller?.displayName)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty payload list sends the full bind path through getItem.
        onBindViewHolder(holder, position, arrayListOf())
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any?>) {
        // Only the first payload is checked; if it is a CallObject, it is drawn in place of the
        // list's item.
        if (payloads.isNotEmpty() && payloads[0] is CallObject) {
            val update = payloads[0] as CallObject
            holder.update(update, position)
        } else holder.bind(getItem(position), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(RowCallHistory(context))
    }

    inner class ViewHolder(val rowCall: RowCallHistory) : RecyclerView.ViewHolder(rowCall) {

        fun bind(history: CallObject, position: Int) {
            rowCall.showCall(history)
            rowCall.setDebounceClickListener {
                // The position is read when the click happens, so the listener gets the row's
                // current item after moves, and NO_POSITION clicks are ignored.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) listener.onItemClick(getItem(pos), pos, null)
            }
            // Date header is shown only when it differs from the previous row's date
            val date = Dates.formatChatActionDate(context, history.startedAt)
            // For example, if rows 0 and 1 format to the same date, row 1 hides its header and row
            // 0 shows it.
            if (position != 0 && date == Dates.formatChatActionDate(context, getItem(position - 1).startedAt)) rowCall.dateTv.visibility = View.GONE
            else {
                rowCall.dateTv.text = date
                rowCall.dateTv.visibility = View.VISIBLE
            }
        }

        fun update(history: CallObject, position: Int) {
            // A payload update runs the whole bind again, including the click listener and the
            // header check.
            this.bind(history, position)
        }
    }
}
