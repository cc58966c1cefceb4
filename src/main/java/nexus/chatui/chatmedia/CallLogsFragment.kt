/*
 * Shows the call history of one channel as a vertical list of rows, with a centered label when
 * there are no calls. onCreateView builds the views and looks up the channel whose id came through
 * newInstance. Once the channel arrives, setCallLogs loads its history on an IO coroutine and
 * fills the list on the main thread. Each row offers a long-press sheet that deletes that call
 * message and a tap that places a new call of the matching kind. Rx subscriptions share one
 * CompositeDisposable and the loading coroutine is kept in historyJob; onDestroyView releases
 * both.
 */
package nexus.chatui.chatmedia

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatDrawableManager
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.widgets.RowCallHistory
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

class CallLogsFragment: BaseFragment() {
    lateinit var historyView: LinearLayout
    /**
     * Read from the arguments in onCreate; stays null when the caller passed no channel id, and
     * then nothing is loaded.
     */
    private var localChannelId: String? = null
    private var accountId: String? = null
    lateinit var emptyTv:TextView
    /**
     * Holds the channel lookup and every delete request; cleared in onDestroyView and again in
     * onDestroy, which disposes them.
     */
    val bag = CompositeDisposable()
    /**
     * Only the latest history load; setCallLogs cancels the previous one first so two loads do not
     * both append rows to historyView.
     */
    private var historyJob: Job? = null

    companion object {
        @JvmStatic
        fun newInstance(localChannelId: String?, accountId: String? = null) =
            CallLogsFragment().apply {
                arguments = Bundle().apply {
                    putString("localChannelId", localChannelId)
                    putString("accountId", accountId)
                }
            }
    }

    override fun setRetainInstance(retain: Boolean) {
        super.setRetainInstance(retain)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localChannelId = requireArguments().getString("localChannelId")
        accountId = requireArguments().getString("accountId")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val frameLayout = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        // Gets one RowCallHistory per call message from setCallLogs; starts empty.
        historyView = LinearLayout(activity).apply {
            setPadding(0, Theme.dp(10f), 0, Theme.dp(10f))
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.getColor("key_blockView"))
        }
        frameLayout.addView(historyView, ViewUtils.cardMatchWrap())
        // Added to the frame after historyView, so it draws above the list, centered; hidden until
        // a load returns no calls.
        emptyTv = TextView(context).apply {
            frameLayout.addView(this, ViewUtils.frameWrapWrap(Gravity.CENTER))
            typeface = Theme.font_2
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                Theme.dp(10f),
                0,
                Theme.dp(10f),
                Theme.dp(50f)
            )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(theme.getColor("key_greyColor"))
            visibility = View.GONE
            setText(R.string.no_calls_found)
        }
        if(localChannelId!=null){
            bag.add(
                getChatKit(NCPCore.getInstance()).channel.getById(localChannelId!!).subscribe({
                    setCallLogs(it)
                },{
                    Log.e("TAG", "onError: $it", )
                })
            )
        }
        // Compound drawable indices are left, top, right, bottom, so this puts the icon above the
        // text and keeps the other three slots; any failure is only printed.
        try {
            val dm = AppCompatDrawableManager.get()
            emptyTv.setCompoundDrawablesWithIntrinsicBounds(
                emptyTv.compoundDrawables[0],
                dm.getDrawable(requireContext(), R.drawable.ic_not_calls),
                emptyTv.compoundDrawables[2],
                emptyTv.compoundDrawables[3]
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return frameLayout
    }
    
    private fun setCallLogs(channel: ChannelObject){
        historyJob?.cancel()
        historyJob = CoroutineScope(Dispatchers.IO).launch {
            // A channel with a null channelId is queried with an empty string.
            val calls = getChatKit(NCPCore.getInstance()).channel.getCallHistory(channel.channelId ?: "")
            withContext(Dispatchers.Main){
                // Clears earlier rows so a reload replaces the list instead of adding to it.
                historyView.removeAllViews()
                if(calls.isNotEmpty()){
                    emptyTv.visibility = View.GONE
                    var lastDate:String? = null
                    calls.forEach { message ->
                        val mediaCall = message.mediaObject?.call
                        if(mediaCall!=null){
                            // Messages without call media get no row, so the list can show fewer
                            // rows than calls.size while the empty label stays hidden.
                            val callRow = RowCallHistory(requireContext())
                            historyView.addView(callRow,ViewUtils.linearMatchWrap())
                            // Rows come in the order returned by getCallHistory; with formatted
                            // dates A, A, B the header appears on rows one and three only.
                            val strDate = Dates.formatChatActionDate(message.createdAt)
                            // Date header is shown only on the first row of each date
                            if(lastDate==null || lastDate != strDate){
                                lastDate = strDate
                                callRow.dateTv.visibility = View.VISIBLE
                                callRow.dateTv.text = lastDate
                            }
                            // Returning true consumes the long click.
                            callRow.setOnLongClickListener{
                                val items = ArrayList<SelectMenuItem>().apply {
                                    add(SelectMenuItem(getString(R.string.delete_call_his), R.drawable.ic_delete_black_24dp))
                                }
                                // The callback runs when the single item is chosen; the delete is
                                // sent only while the core is connected, its result and errors are
                                // ignored, and the list is not reloaded here.
                                SelectMenuSheet(requireActivity(),getString(R.string.delete_call_his), items).showDialog {
                                    if(ChatUiUtils.isCoreConnected(requireActivity())){
                                        bag.add(
                                            getChatKit(NCPCore.getInstance()).message.requestDeleteMessage(channel.channelId ?: "",arrayOf(message.messageId.toString()),false).subscribe({
                                            },{

                                            })
                                        )
                                    }
                                }
                                true
                            }
                            callRow.setDebounceClickListener {
                                // callType is compared as a string against the enum names; either
                                // phone direction counts as a phone call.
                                val isPSTN = (mediaCall.callType == PublicMessage.MessageMedia.MediaCall.CallType.PSDN2peer.name || mediaCall.callType == PublicMessage.MessageMedia.MediaCall.CallType.peer2PSDN.name)
                                if(isPSTN){
                                    val participants = mediaCall.activeParticipants
                                    if(participants!=null){
                                        // Call back the first participant that is not the current account
                                        var displayParticipant:PublicMessage.MessageMedia.MediaCall.Participant? = null
                                        // Null entries and the current account are skipped; if
                                        // every participant is skipped, nothing is dialled.
                                        for (participant in participants) {
                                            if(participant != null && participant.accountId!= NCPCore.getInstance().currentAccount?.accountId){
                                                displayParticipant = participant
                                                break
                                            }
                                        }
                                        if(displayParticipant!=null && displayParticipant!!.phone!=null){
                                            // The call back is always placed as peer2PSDN to that
                                            // participant's phone, whichever direction the logged
                                            // call had.
                                            call(PublicCall.CallType.peer2PSDN,channel.owner,displayParticipant?.phone,mediaCall.video)
                                        }
                                    }
                                } else if(mediaCall.callType == PublicMessage.MessageMedia.MediaCall.CallType.peer2peer.name){
                                    // An app-to-app call calls the channel owner; logged calls of
                                    // any other type do nothing on tap.
                                    if(channel.owner!=null){
                                        call(PublicCall.CallType.peer2peer, channel.owner,null,mediaCall.video)
                                    }
                                }
                            }
                        }
                    }
                }else{
                    emptyTv.visibility = View.VISIBLE
                }
            }
        }
    }

    fun call(type: PublicCall.CallType,account: AccountObject?,phone:String?,video:Boolean){
        val controller = ChatUiController.delegate
        // Does nothing when no delegate is registered; permissions are not skipped because
        // ignorePermission is false.
        controller?.createCall(requireActivity(), type ,video,account,phone,null,ignorePermission = false)
    }

    override fun onDestroyView() {
        // Cancelling the job keeps a running load from touching historyView or emptyTv after the
        // view is gone, and clearing the bag disposes pending subscriptions.
        historyJob?.cancel()
        bag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clears the bag again at fragment destruction, disposing anything added after the view
        // was destroyed.
        bag.clear()
        super.onDestroy()
    }
}
