/*
 * Shows the call history of either one account or one channel, depending on which intent extra
 * getInstance supplied. onCreate builds a scrolling column of three cards in code: a profile
 * header, a participants card that starts hidden, and a RecyclerView of calls. It loads the header
 * through Rx subscriptions kept in bag and the call list through a coroutine kept in callLogsJob;
 * onDestroy releases both. In channel mode, setCallLogs passes the deduplicated participants to
 * showParticipants, which reveals the participants card and overwrites the header description.
 * Once a group or broadcast channel has loaded, the options menu offers a join action that opens a
 * running call on that channel or starts a conference.
 */
package nexus.call.ui.calllist

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.getCallsByAccount
import nexus.call.helpers.getCallsByChannel
import nexus.call.models.CallObject
import nexus.call.ui.CallActivity
import nexus.call.ui.views.CallImageView
import nexus.call.ui.views.RowParticipant
import nexus.call.utils.CallUtils
import nexus.call.utils.OnItemClickListener
import nexus.call.utils.getList
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

class CallHistoryActivity : BaseActivity() {

    /**
     * Holds every Rx subscription made in onCreate, so clearing it in onDestroy stops callbacks
     * from touching views after the activity is gone.
     */
    private val bag = CompositeDisposable()
    /**
     * Null in account mode and until getByChannelId emits; the join menu item, its handler and the
     * redial channelId all depend on it, and channelUpdates replaces it in place.
     */
    private var channel: ChannelObject? = null
    private lateinit var cardHistory: CardView
    private lateinit var cardParticipants: CardView
    private lateinit var participantLyt: LinearLayout
    private lateinit var adapter: CallHistoryAdapter
    private lateinit var descTv: TextView
    /**
     * Kept only so onDestroy can cancel the loading coroutine, which is otherwise not tied to the
     * activity lifecycle.
     */
    private var callLogsJob: Job? = null


    companion object {
        @JvmStatic
        fun getInstance(context: Activity, accountId: String?, channelId: String?) {
            val intent = Intent(context, CallHistoryActivity::class.java)
            intent.putExtra( ACCOUNT_ID, accountId)
            intent.putExtra( CHANNEL_ID, channelId)
            context.startActivity(intent)
        }

        private const val ACCOUNT_ID = "ACCOUNT_ID"
        private const val CHANNEL_ID = "CHANNEL_ID"
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.call_history), true)


        val p10 = Theme.dp(10f)
        val scroll = ScrollView(this)
        scroll.isNestedScrollingEnabled = true
        scroll.isFillViewport = true
        setContentView(scroll, ViewUtils.frameMatchMatch())

        val rootView = LinearLayout(this)
        rootView.orientation = LinearLayout.VERTICAL
        rootView.setBackgroundColor(Theme.getColor("key_mainBackground"))
        scroll.addView(rootView, ViewUtils.scrollMatchMatch())


        val cardProfile = CardView(this)
        var lp: LinearLayout.LayoutParams = ViewUtils.linearMatchWrap()
        lp.setMargins(ViewUtils.getCardMargin(), Theme.dp(20f), ViewUtils.getCardMargin(), p10)
        rootView.addView(cardProfile, lp)
        cardProfile.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardProfile.cardElevation = Theme.dp(1f).toFloat()
        cardProfile.radius = ViewUtils.getCardRadius()
        val profileLyt = LinearLayout(this)
        cardProfile.addView(profileLyt, ViewUtils.cardMatchWrap())
        profileLyt.setPadding(p10, p10, p10, p10)
        profileLyt.gravity = Gravity.CENTER_VERTICAL
        profileLyt.orientation = LinearLayout.HORIZONTAL


        val imageView = CallImageView(this)
        profileLyt.addView(imageView, ViewUtils.linearParams(60, 60))
        imageView.isClickable = true

        imageView.image.setImageResource(R.drawable.ic_avatar)

        val subName = LinearLayout(this)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text column fills the rest of the
        // row.
        profileLyt.addView(subName, -1, -2)
        subName.gravity = Gravity.CENTER_VERTICAL
        subName.orientation = LinearLayout.VERTICAL
        subName.setPadding(Theme.dp(10f), 0, 0, 0)

        val nameTv = TextView(this)
        subName.addView(nameTv, -2, -2)
        nameTv.setTypeface(nameTv.typeface, Typeface.BOLD)
        nameTv.isClickable = true
        nameTv.maxLines = 2
        nameTv.setTextColor(theme.getColor("key_primaryColor"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        descTv = TextView(this)
        subName.addView(descTv, -2, -2)
        descTv.setTextColor(theme.getColor("key_textContentColor"))
        descTv.textSize = 16f
        descTv.typeface = Theme.font_2



        cardParticipants = CardView(this)
        lp = ViewUtils.linearMatchWrap()
        lp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), Theme.dp(20f))
        rootView.addView(cardParticipants, lp)
        // Stays GONE until showParticipants receives at least one participant.
        cardParticipants.visibility = View.GONE
        cardParticipants.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardParticipants.cardElevation = Theme.dp(1f).toFloat()
        cardParticipants.radius = ViewUtils.getCardRadius()

        participantLyt = LinearLayout(this)
        participantLyt.orientation = LinearLayout.VERTICAL
        cardParticipants.addView(participantLyt, ViewUtils.cardMatchWrap())



        cardHistory = CardView(this)
        lp = ViewUtils.linearMatchWrap()
        lp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), Theme.dp(20f))
        rootView.addView(cardHistory, lp)
        cardHistory.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardHistory.cardElevation = Theme.dp(1f).toFloat()
        cardHistory.radius = ViewUtils.getCardRadius()

        val rv = RecyclerView(this)
        rv.addItemDecoration(SpaceItemDecoration(0))
        cardHistory.addView(rv, ViewUtils.cardMatchWrap())
        rv.layoutManager = LinearLayoutManager(this)
        adapter = CallHistoryAdapter(this, object : OnItemClickListener<CallObject, String> {
            override fun onItemClick(call: CallObject, position: Int, name: String?) {
                // Phone calls in either direction are redialled outward as peer2PSDN to the
                // caller's number; nothing happens if findCaller returns null or the caller has no
                // number.
                when (call.type) {
                    PublicCall.CallType.PSDN2peer, PublicCall.CallType.peer2PSDN -> {
                        val participant = call.findCaller()
                        participant?.phoneNumber?.let { number ->
                            CallUtils.createCall(this@CallHistoryActivity, PublicCall.CallType.peer2PSDN, phoneNumber = number, channelId = channel?.channelId)
                        }
                    }

                    // findCaller only checks that a caller exists; the callback dials call.caller
                    // and keeps the original call's video flag.
                    PublicCall.CallType.peer2peer -> {
                        val caller = call.findCaller()
                        if (caller != null) {
                            CallUtils.createCall(
                                this@CallHistoryActivity,
                                PublicCall.CallType.peer2peer,
                                peerAccount = call.caller,
                                channelId = channel?.channelId,
                                isVideo = call.isVideo()
                            )
                        }
                    }

                    else -> {}
                }
            }

            // Long clicks are intentionally ignored.
            override fun onItemLongClick(t: CallObject, position: Int) {

            }
        })
        rv.adapter = adapter

        val accountId = intent.getStringExtra(ACCOUNT_ID)
        val channelId = intent.getStringExtra(CHANNEL_ID)

        if (accountId != null) {

            bag.add(
                NCPCore.getInstance().getAccount().getAccount(accountId)
                    .subscribe({ account ->
                        nameTv.text = account.displayName
                        // The state string is compared with the enum's name: OFF shows last-seen
                        // text built from lastSeen, and any other state shows the online label.
                        descTv.text = if (account.state == PublicProfile.OnlineState.OFF.name) {
                            CallUtils.getOnlineText(this, account.lastSeen)
                        } else {
                            getString(R.string.online)
                        }
                        imageView.showAvatar(account, true)
                        // Rebuilds the menu; in account mode channel stays null, so no join item
                        // appears.
                        invalidateOptionsMenu()
                    }, {
                        // If the account cannot be loaded, the screen closes instead of showing an
                        // empty header.
                        finish()
                    })
            )

            // In account mode, the call logs load right away, in parallel with the header.
            setCallLogs(accountId, isGroup = false)
        } else if (channelId != null) {
            bag.add(
                NCPCore.getInstance().getChatKit().channel.getByChannelId(channelId)
                    .subscribe({ channel ->
                        this.channel = channel
                        nameTv.text = channel.title
                        invalidateOptionsMenu()
                        // In channel mode, the logs wait for the channel, and isGroup=true lets
                        // the participants card be filled.
                        setCallLogs(channelId, isGroup = true)
                        imageView.showAvatar(channel, true)
                        invalidateOptionsMenu()
                    }, {
                        finish()
                    })
            )

        }


        // Only updates whose id matches the loaded channel are applied, so nothing changes before
        // getByChannelId emits. View changes are posted to the UI thread, and errors are ignored.
        bag.add(NCPCore.getInstance().getChatKit().channelUpdates.subscribe({
            if (channel != null && channel?.id == it.value.id) {
                channel = it.value
                runOnUiThread {
                    nameTv.text = it.value.title
                    imageView.showAvatar(it.value, true)
                }
            }
        }, {

        }))

    }

    /**
     * Loads at most 200 calls for the account or channel on the IO dispatcher, then publishes them
     * on the main thread.
     */
    private fun setCallLogs(id: String, isGroup: Boolean) {
        callLogsJob = CoroutineScope(Dispatchers.IO).launch {

            val list = if (isGroup) {
                NCPCore.getInstance().getCallKit().callManager.getCallsByChannel(id, 200)
            } else {
                NCPCore.getInstance().getCallKit().callManager.getCallsByAccount(id, 200)
            }

            // Collect distinct participants, matched by account id or participant id
            val participants = arrayListOf<PublicCall.CallParticipant>()
            list.forEach { call ->
                call.participants.forEach {
                    // A participant is skipped if a kept one shares its non-null accountID or its
                    // id. For example, after keeping {accountID A, id 1}, both {A, id 2} and
                    // {null, id 1} are dropped. The first occurrence wins, in call-list order.
                    if (participants.find { kept -> (kept.accountID != null && kept.accountID == it.accountID) || kept.id == it.id } == null) {
                        participants.add(it)
                    }
                }
            }
            // The adapter and views must only be touched on the main thread.
            withContext(Dispatchers.Main) {
                adapter.submitList(list)

                val call = list.lastOrNull()
                // Participants are shown only for channels that have at least one call; with an
                // empty list, the card stays hidden and the description stays blank.
                if (isGroup && call != null) {
                    showParticipants(participants)
                }

            }

        }
    }


    /**
     * Rebuilds the participant rows from scratch, so a repeated call replaces the rows instead of
     * appending. It also sets descTv to the count followed by the lowercased resource text, e.g.
     * "3 " plus that text.
     */
    fun showParticipants(participants: ArrayList<PublicCall.CallParticipant>) {

        participantLyt.removeAllViews()
        cardParticipants.visibility = if (participants.isNotEmpty()) View.VISIBLE else View.GONE

        val count = participants.size
        descTv.text = "$count ${getString(R.string.people_in_conversationn).lowercase()}"

        participants.forEachIndexed { index, participant ->
            val item = RowParticipant(this)
            participantLyt.addView(item, ViewUtils.linearMatchWrap())
            item.showData(participant)

            // A 1-pixel divider, indented 55dp, goes between rows, never after the last one.
            if (index < participants.size - 1) {
                val line = View(this)
                line.setBackgroundColor(Theme.getColor("key_dividerGrey"))
                val params: LinearLayout.LayoutParams = ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0f)
                params.marginStart = Theme.dp(55f)
                participantLyt.addView(line, params)
            }


            // Only participants with an accountID can be called; the row's loaded account is used
            // when present, otherwise an AccountObject is built from the id.
            item.callBtn.setDebounceClickListener {
                participant.accountID?.let {
                    val account = item.account ?: AccountObject(it)
                    CallUtils.createCall(this, PublicCall.CallType.peer2peer, account)
                }
            }
        }
    }



    /**
     * Subscriptions are cleared and the job is cancelled before super, so no pending result
     * reaches the destroyed views.
     */
    override fun onDestroy() {
        bag.clear()
        callLogsJob?.cancel()
        super.onDestroy()
    }



    /**
     * Item id 1 is added only when the loaded channel is a group or a broadcast; both branches add
     * the same item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        if (channel != null && channel?.isGroup == true) {
            menu.add(Menu.NONE, 1, 0, R.string.join)
                .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_call_black_24dp, this))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else if (channel != null && channel?.isBroadcast == true) {
            menu.add(Menu.NONE, 1, 0, R.string.join)
                .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_call_black_24dp, this))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Acts only on item 1 and only after the channel has loaded; every path still falls
        // through to super.
        if (item.itemId == 1 && channel != null) {

            val channelId = channel?.channelId

            if (NCPCore.getInstance().getCallKit().callManager.calls.isNotEmpty()) {
                // Looks for an active call whose type carries this channel's channelId; if one is
                // found its CallActivity opens, otherwise a new conference on the channel is
                // created.
                val call = NCPCore.getInstance().getCallKit().callManager.calls.getList().firstOrNull { it.type.callChannelId != null && it.type.callChannelId == channelId }
                if (call != null) {
                    CallActivity.getInstance(this, call.id)
                } else CallUtils.createCall(this, PublicCall.CallType.conference, channelId = channelId)
            } else CallUtils.createCall(this, PublicCall.CallType.conference, channelId = channelId)
        }

        return super.onOptionsItemSelected(item)
    }

}
