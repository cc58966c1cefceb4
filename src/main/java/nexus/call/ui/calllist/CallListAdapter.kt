/*
 * Renders grouped call history entries as RowCallItem rows in a RecyclerView, taking each row's
 * title, avatar, direction icon, color and label from the group's main call. DiffCallback matches
 * groups by main call id and group size, then compares timestamps, state and caller fields to
 * decide on a rebind. Binding the last position asks the fragment's view model for the next page.
 * Setting deletingCalls to a list switches every row into checkbox mode, and the checkbox handlers
 * then change that same list in place and report it through onItemClickListener.
 */
package nexus.call.ui.calllist

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.Theme
import nexus.appui.utils.setDebounceClickListener
import nexus.call.R
import nexus.call.ui.views.RowCallItem
import nexus.call.utils.Dates
import nexus.call.utils.OnItemClickListener
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall

class CallListAdapter(val fragment: CallListFragment, var onItemClickListener: OnItemClickListener<CallListViewModel.CallHistory, String>) :
    ListAdapter<CallListViewModel.CallHistory, CallListAdapter.ViewHolder>(DiffCallback) {
    var selectedItems: MutableList<String> = ArrayList()
    /**
     * Null means rows are not in delete mode, and a non-null list holds the ids of checked calls.
     * The setter rebinds everything because each row's checkbox visibility and checked state come
     * from this list.
     */
    var deletingCalls: ArrayList<String>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // Payloads are ignored by the overload below, so passing an empty list gives the same full
    // rebind.
    onBindViewHolder(holder, position, ArrayList<Any>())
}

override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
    val call = getItem(position)
    // The page request runs on every bind of the last position, including rebinds after
    // notifyDataSetChanged, so loadNext can be called more than once while that row stays in view.
    holder.bind(call, position)
    // Load the next page once the last row is bound
    if (position == currentList.size - 1) fragment.viewModel.loadNext()
}

override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    // viewType is not used, so every holder gets the same row view.
    val rowCallsItem = RowCallItem(fragment.requireContext())
    return ViewHolder(rowCallsItem)
}

inner class ViewHolder(val rowCallsItem: RowCallItem) :
    RecyclerView.ViewHolder(rowCallsItem) {
    fun update(item: CallListViewModel.CallHistory, position: Int) = bind(item, position)

    fun bind(history: CallListViewModel.CallHistory, position: Int) {
        val call = history.mainCall
        val isConference = call.type == PublicCall.CallType.conference
        // A call that is active or created counts as ongoing, so it is never labelled missed even
        // with zero call time.
        val isActiveCall = call.state == PublicCall.CallState.active || call.state == PublicCall.CallState.created
        // Holders are recycled, so the category image is hidden first and shown again only through
        // showCategory for a known caller account.
        rowCallsItem.callNumber.categoryImg.setVisibility(View.GONE)
        var name: String?
        if (isConference) {
            rowCallsItem.callInfo.visibility = View.VISIBLE
            rowCallsItem.joinBtn.visibility = View.VISIBLE
            // An empty or null channel title falls back to the generic conference string.
            name = if (!TextUtils.isEmpty(call.channel?.title)) call.channel?.title
            else fragment.getString(R.string.conference_call)
        } else {
            rowCallsItem.joinBtn.visibility = View.GONE
            if (call.channel?.isSavedMessage == true) {
                name = fragment.getString(R.string.saved_messages)
            } else {
                // The found caller's phone number is the fallback name. With a caller account, the
                // order is displayName, then primaryNumber, then that phone number, then the
                // generic user string. For example, no displayName and no primaryNumber gives the
                // formatted phone number.
                val user = call.findCaller()
                name = user?.phoneNumber?.toDisplayNumber()
                val accountID = call.caller
                if (accountID != null) {
                    val phone = accountID.primaryNumber ?: name
                    rowCallsItem.callNumber.showCategory(accountID)
                    name = accountID.displayName ?: (phone?.toDisplayNumber() ?: fragment.getString(R.string.user))
                } else {
                    name = name ?: fragment.getString(R.string.user)
                }
            }
        }
        // Groups with more than one call show their size, so three calls give "Alice (3)". A
        // single call leaves a trailing space after the name.
        rowCallsItem.callNumber.nameTv.text = String.format(
            "%s %s",
            name,
            if (history.calls.size > 1) "("+history.calls.size+")" else ""
        )
        rowCallsItem.callTime.text = Dates.getCallDate(call.startedAt)
        rowCallsItem.callTypeTv.setTextColor(Theme.getColor("key_textSecondaryColor"))
        rowCallsItem.callPhoto.state.visibility = View.GONE
        // Avatar source priority is the caller account, then the channel, then the found caller's
        // accountID.
        val owner = call.caller
        if (owner != null) {
            rowCallsItem.callPhoto.showAvatar(owner, thumb = true)
        } else {
            val channel = call.channel
            if (channel != null) {
                rowCallsItem.callPhoto.showAvatar(channel, thumb = true)
            } else {
                val caller = call.findCaller()
                if (caller != null) {
                    caller.accountID?.let {
                        rowCallsItem.callPhoto.showAvatar(
                            accountId = it,
                            thumb = true,
                            showState = true
                        )
                    }
                }
            }
        }
        // A null result from findCaller counts as not incoming, so the row is drawn as outgoing.
        val incoming =
            call.findCaller(true)?.let { PublicCall.CallDirection.`in` == it.direction } ?: false
        // Calls between a peer and PSDN in either direction get the GSM labels.
        val isGSM =
            (call.type == PublicCall.CallType.peer2PSDN || call.type == PublicCall.CallType.PSDN2peer)
        // These defaults are the outgoing video case, which keeps the green out video icon.
        var soundImg = R.drawable.ic_out_video_call
        var typeColor = Color.GREEN
        if (incoming) {
            typeColor = Color.BLUE
            if (call.isVideo()) {
                soundImg = R.drawable.ic_inc_video_call
                // An incoming video call counts as missed when its call time is zero and it is not
                // active or created, as in the voice branch below.
                if (call.callTimeSec() > 0 || isActiveCall) {
                    rowCallsItem.callTypeTv.setText(if (isConference) R.string.in_video_conf else R.string.in_video_call)
                } else {
                    typeColor = Color.RED
                    soundImg = R.drawable.ic_mis_video_call
                    rowCallsItem.callTypeTv.setText(if (isConference) R.string.missed_video_conf else R.string.missed_video_call)
                }
            } else {
                soundImg = R.drawable.ic_inc_voice_call
                if (call.callTimeSec() > 0 || isActiveCall) rowCallsItem.callTypeTv.setText(if (isConference) R.string.in_conf_call else if (isGSM) R.string.in_gsm_call else R.string.in_call)
                else {
                    typeColor = Color.RED
                    soundImg = R.drawable.ic_mis_voice_call
                    rowCallsItem.callTypeTv.setText(if (isConference) R.string.missed_audio_conf else R.string.missed_call)
                }
            }
        } else if (call.isVideo()) {
            rowCallsItem.callTypeTv.setText(R.string.out_video_call)
        } else {
            soundImg = R.drawable.ic_out_voice_call
            rowCallsItem.callTypeTv.setText(if (isConference) R.string.out_conf_call else if (isGSM) R.string.out_gsm_call else R.string.out_call)
        }
        rowCallsItem.callTypeImage.setImageResource(soundImg)
        rowCallsItem.callTypeImage.setColorFilter(typeColor)
        // The checkbox shows only in delete mode, and it is checked when the main call's id is in
        // the list.
        rowCallsItem.checkBox.visibility = if (deletingCalls != null) View.VISIBLE else View.GONE
        rowCallsItem.checkBox.setChecked(deletingCalls?.contains(call.id) == true, false)
        // The tap changes deletingCalls in place without going through its setter, so other rows
        // are not rebound. Only this checkbox is updated, and then the whole list is reported.
        // Taps are ignored once the holder has lost its adapter position.
        rowCallsItem.checkBox.setDebounceClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                if (deletingCalls?.contains(call.id) == true) {
                    deletingCalls?.remove(call.id)
                    rowCallsItem.checkBox.setChecked(false, true)
                } else {
                    deletingCalls?.add(call.id)
                    rowCallsItem.checkBox.setChecked(true, true)
                }
                onItemClickListener.onItemsSelected(deletingCalls, history, true)
            }
        }
        // Join and a tap on the row both go to onItemClick with the current position.
        rowCallsItem.joinBtn.setDebounceClickListener {
            val pos = adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(history, pos, null)
            }
        }
        rowCallsItem.callInfo.setDebounceClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The info click always passes the fixed value 1.
                onItemClickListener.onItemInfoClick(history, 1)
            }
        }
        rowCallsItem.setDebounceClickListener {
            val pos = adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(history, pos, null)
            }
        }
        // Long press starts selection only when delete mode is off, and it always returns true so
        // the press is consumed.
        rowCallsItem.setOnLongClickListener {
            val pos = adapterPosition
            if (deletingCalls == null && pos != RecyclerView.NO_POSITION) onItemClickListener.onItemLongClick(
                    history,
                    pos
                )
            true
        }
    }
}

companion object DiffCallback :
    DiffUtil.ItemCallback<CallListViewModel.CallHistory>() {
    /**
     * The group size is part of identity, so a group that gains a call is handled as a removal
     * plus an insertion, not as an in-place change.
     */
    override fun areItemsTheSame(
        oldItem: CallListViewModel.CallHistory,
        newItem: CallListViewModel.CallHistory,
    ) =
        oldItem.mainCall.id == newItem.mainCall.id && oldItem.calls.size == newItem.calls.size

    /**
     * Contents compare the main call's start, connect and end times and its state, plus the
     * group's caller state and display name and the group size. A change to any of these makes
     * DiffUtil rebind the row.
     */
    override fun areContentsTheSame(
        oldItem: CallListViewModel.CallHistory,
        newItem: CallListViewModel.CallHistory,
    ) =
        oldItem.run {
            mainCall.run {
                startedAt == newItem.mainCall.startedAt &&
                        connectedAt == newItem.mainCall.connectedAt &&
                        state == newItem.mainCall.state &&
                        endedAt == newItem.mainCall.endedAt &&
                        oldItem.caller?.state == newItem.caller?.state &&
                        oldItem.calls.size == newItem.calls.size &&
                        oldItem.caller?.displayName == newItem.caller?.displayName
            }
        }

}
}
