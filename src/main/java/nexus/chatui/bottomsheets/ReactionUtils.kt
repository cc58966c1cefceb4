/*
 * Builds and shows a bottom sheet that lists who reacted to a message, with one chip per reaction
 * emoji, and sends add or remove reaction requests. showAllReactions builds the views and
 * preselects the first chip. selectReaction then calls getReactions with newTab set, which fills
 * the shared reactions list that ReactionUsersAdapter reads. Binding the last row loads the next
 * page, gated by inProgress, reactionEnded and reactionCount. Dismissing the sheet cancels the
 * pending request through cancelPending.
 */
package nexus.chatui.bottomsheets

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.Locale

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.methods.message.GetMessageReactions
import nexus.chat.models.MessageObject
import nexus.chat.models.ReactionStruct
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.rows.RowUserReactionItem
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.UIObserver

class ReactionUtils(private val activity: Activity) {

    companion object {
        /**
         * Nothing is cached here: every call returns a fresh instance, so sheet state is never
         * shared between callers.
         */
        fun getInstance(activity: Activity): ReactionUtils {
            return ReactionUtils(activity)
        }
    }

    private var bottomDialog: BottomSheetDialog? = null
    private lateinit var bottomEmojiLyt: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: ReactionUsersAdapter
    private var listener: ReactionClickListener? = null
    /**
     * Written by getReactions and read by the adapter. Each map is expected to hold one account;
     * only its first key is used when a row is bound.
     */
    private val reactions = ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>()
    /**
     * Holds the fetch and addReaction subscriptions. Removing a disposable from a
     * CompositeDisposable also disposes it, which is how cancelPending stops a fetch.
     */
    private val bag = CompositeDisposable()
    private lateinit var message: MessageObject
    /**
     * True from the start of a fetch until its onNext or onError runs or cancelPending clears it.
     * While it is set, getReactions drops new calls.
     */
    private var inProgress = false
    /**
     * Set when the last page came back with fewer than 50 rows. It stops further paging until a
     * new tab's response resets it.
     */
    private var reactionEnded = false
    private var selectedReactionView: View? = null
    /**
     * The total for the selected reaction, taken from ReactionStruct.count. Paging continues only
     * while the list holds fewer rows than this.
     */
    private var reactionCount = 0
    /**
     * The reaction string sent with follow-up page requests from the adapter. It is shadowed by a
     * local of the same name in showAllReactions.
     */
    private var selectedReaction: String? = null
    private var pending: Disposable? = null

    /**
     * The message is kept in a field because the adapter's paging reads its messageId.
     * message.channelId must be non-null, or the !! at the adapter creation throws.
     */
    fun showAllReactions(message: MessageObject, listener: ReactionClickListener?) {
        this.message = message

        val p = Theme.dp(10.0f)
        val p5 = Theme.dp(5.0f)

        this.listener = listener

        bottomDialog = BottomSheetDialog(activity, R.style.SheetDialog)
        // Cancelling on dismiss disposes the in-flight fetch, so its callback never updates views
        // of a closed sheet.
        bottomDialog?.setOnDismissListener { cancelPending() }
        val containerLyt = LinearLayout(activity)
        containerLyt.background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(15.0f), Theme.dp(15.0f), 0, 0)
        containerLyt.orientation = LinearLayout.VERTICAL
        val titleFrame = FrameLayout(activity)
        containerLyt.addView(titleFrame, ViewUtils.linearMatchWrap())
        val tvTittle = TextView(activity)
        titleFrame.addView(tvTittle, ViewUtils.frameMatchWrap())
        tvTittle.setTypeface(Theme.font_2, Typeface.BOLD)
        tvTittle.gravity = Gravity.CENTER
        tvTittle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        tvTittle.setTextColor(Theme.getColor("key_primaryColor"))
        tvTittle.setPadding(p, p, p, p)
        tvTittle.text = activity.getString(nexus.chatui.R.string.reactions)

        val closeImg = ImageView(activity)
        val cLp = ViewUtils.frameParams(35, 35, Gravity.END or Gravity.CENTER_VERTICAL)
        cLp.setMargins(0, p, Theme.dp(20.0f), p)
        titleFrame.addView(closeImg, cLp)
        closeImg.setColorFilter(Theme.getColor("key_primaryColor"))
        closeImg.setPadding(Theme.dp(5.0f), 0, Theme.dp(5.0f), 0)
        closeImg.isClickable = true
        closeImg.setImageResource(nexus.chatui.R.drawable.ic_close)
        closeImg.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        closeImg.setOnClickListener { bottomDialog!!.dismiss() }

        val contentFrame = FrameLayout(activity)
        containerLyt.addView(contentFrame, ViewUtils.linearParams(-1, Theme.dp(300.0f), 0.0f))

        val usersRv = RecyclerView(activity)
        contentFrame.addView(usersRv, ViewUtils.frameMatchWrap())
        usersRv.layoutManager = LinearLayoutManager(activity)
        val dp = Theme.dp(70.0f)
        usersRv.addItemDecoration(SpaceItemDecoration(dp))
        // The adapter keeps the channel id for page requests it starts itself.
        adapter = ReactionUsersAdapter(message.channelId!!)
        usersRv.adapter = adapter
        progressBar = ProgressBar(activity)
        contentFrame.addView(progressBar, ViewUtils.frameWrapWrap(Gravity.CENTER))
        // Stays hidden until getReactions starts a request.
        progressBar.visibility = View.GONE

        val emojiScroll = HorizontalScrollView(activity)
        emojiScroll.isFillViewport = true
        emojiScroll.scrollBarSize = Theme.dp(3.0f)
        containerLyt.addView(emojiScroll, ViewUtils.linearMatchWrap())
        bottomEmojiLyt = LinearLayout(activity)
        emojiScroll.addView(bottomEmojiLyt, ViewUtils.scrollMatchMatch())
        bottomEmojiLyt.orientation = LinearLayout.HORIZONTAL
        bottomEmojiLyt.gravity = Gravity.CENTER_HORIZONTAL
        bottomEmojiLyt.setPadding(p5, p5, p5, p5)
        val emLp = ViewUtils.linearWrapWrap()
        emLp.setMargins(p5, p5, p5, p5)
        // This local ReactionStruct shadows the String field selectedReaction. Only the field is
        // read when paging.
        var selectedReaction: ReactionStruct? = null
        var selectedEmojiView: View? = null
        // With null or empty reactions, no chips are added and nothing is preselected, so no fetch
        // runs and the list stays empty.
        if (message.reactions != null) {
            selectedReaction = message.reactions!!.firstOrNull()
            for (reaction in message.reactions!!) {
                val emojiView = getEmojiView(reaction.reaction, reaction.count, false)
                if (selectedEmojiView == null) {
                    selectedEmojiView = emojiView
                }
                bottomEmojiLyt.addView(emojiView, emLp)
                // Each chip captures its own count and reaction string. Tapping the chip that is
                // already selected is ignored inside selectReaction.
                emojiView.setOnClickListener { selectReaction(reaction.count, emojiView, message.channelId!!, message.messageId, reaction.reaction) }
            }
        }
        bottomDialog?.setContentView(containerLyt)

        bottomDialog?.show()
        // The window exists only after show(), so these window settings must come after it.
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val window = bottomDialog?.window
        window?.navigationBarColor = Theme.getColor("key_mainBackground")
        // Preselect the first reaction tab
        if (selectedReaction != null && selectedEmojiView != null) {
            // Preselection runs after show() and triggers the first fetch for the first reaction,
            // which replaces any rows from earlier tabs.
            selectReaction(selectedReaction.count, selectedEmojiView, message.channelId!!, message.messageId, selectedReaction.reaction)
        }
    }

    /**
     * The identity check stops the same chip from refetching. Otherwise the previous chip gets the
     * default background and the new one is highlighted. The count and reaction are stored for
     * paging, then page one is requested with newTab set.
     */
    private fun selectReaction(count: Int, emojiView: View, channelId: String, messageId: Long, reaction: String) {
        if (selectedReactionView === emojiView) {
            return
        }
        selectedReactionView?.background = ViewUtils.getRect(Theme.getColor("key_ReactionEmoji"), Theme.dp(15.0f))
        selectedReactionView = emojiView
        selectedReactionView?.background = ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(15.0f))
        reactionCount = count
        selectedReaction = reaction
        getReactions(channelId, messageId, reaction, null, true)
    }

    /**
     * Also clears inProgress so the next getReactions call can start. The progress bar is left as
     * it is, and the next fetch shows it again.
     */
    private fun cancelPending() {
        pending?.let { bag.remove(it) }
        pending = null
        inProgress = false
    }

    /**
     * createdAt is the paging cursor: null for the first page, otherwise the createdAt of the last
     * bound row. Pages hold 50 rows.
     */
    private fun getReactions(channelId: String, messageId: Long, reaction: String?, createdAt: Double?, newTab: Boolean) {
        // Only one request runs at a time. A tab switch cancels the pending one; other calls made
        // while one is pending are dropped, not queued.
        if (newTab) cancelPending()
        if (!inProgress) {
            inProgress = true
            progressBar.visibility = View.VISIBLE
            pending = getChatKit(NCPCore.getInstance()).message
                .requestReactionsFullGet(messageId, channelId, 50, createdAt, reaction, null)
                .subscribeWith(object : UIObserver<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>>() {
                    override fun onNext(arrayList: ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>) {
                        progressBar.visibility = View.GONE
                        inProgress = false
                        // Old rows are cleared only when the new tab's response arrives, so the
                        // previous tab's users stay visible until then.
                        if (newTab) reactions.clear()
                        // A page shorter than the requested size means there is nothing more to load
                        reactionEnded = arrayList.size < 50
                        reactions.addAll(arrayList)
                        // A full rebind can bind the last row again, which may start the next page
                        // request from onBindViewHolder.
                        adapter.notifyDataSetChanged()
                    }

                    override fun onError(e: Throwable) {
                        progressBar.visibility = View.GONE
                        // The list and reactionEnded are left unchanged, so binding the last row
                        // again retries the same cursor.
                        inProgress = false
                    }
                })
            bag.add(pending!!)
        }
    }

    /**
     * size is the count shown on the chip. With all set, no emoji view is added and the label
     * becomes the localized "all" text followed by the count in parentheses. Otherwise the emoji
     * comes before the count. showAllReactions always passes false.
     */
    private fun getEmojiView(emoji: String, size: Int, all: Boolean): LinearLayout {
        val p7 = Theme.dp(7.0f)
        val emLp = ViewUtils.linearWrapWrap()
        emLp.setMargins(Theme.dp(10.0f), p7, Theme.dp(10.0f), p7)
        val emojiView = LinearLayout(activity)
        emojiView.gravity = Gravity.CENTER
        emojiView.orientation = LinearLayout.HORIZONTAL
        emojiView.setPadding(p7, Theme.dp(4.0f), p7, Theme.dp(4.0f))
        emojiView.background = ViewUtils.getRect(Theme.getColor("key_ReactionEmoji"), Theme.dp(15.0f))

        val countTv = TextView(activity)

        var gText = "$size"
        if (all) {
            gText = String.format(Locale.getDefault(), "%s (%s)", activity.getString(nexus.chatui.R.string.all), gText)
        } else {
            val emojiTv = ChatTextView(activity)
            emojiView.addView(emojiTv, ViewUtils.linearWrapWrap())
            emojiTv.setEmojiSize(Theme.dp(22.0f))
            emojiTv.text = emoji
            emojiTv.setTypeface(Theme.font_2)
            emojiTv.setTextColor(Color.WHITE)
            countTv.setPadding(Theme.dp(3.0f), 0, 0, 0)
        }

        emojiView.addView(countTv, ViewUtils.linearWrapWrap())
        countTv.setTypeface(Theme.font_2)
        countTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
        countTv.text = gText
        countTv.setTextColor(Color.WHITE)
        return emojiView
    }

    /**
     * Toggles the current user's reaction. The first ReactionStruct whose emoji matches decides:
     * if it is already reacted, a remove is sent, otherwise an add. Nothing happens when the core
     * is not connected. channelId and emoji must be non-null because of the !! calls. Only
     * EndpointError shows an error dialog, and only while the activity is not finishing. Other
     * errors are ignored.
     */
    fun addReaction(channelId: String?, message: MessageObject, emoji: String?) {
        if (ChatUiUtils.isCoreConnected(activity)) {
            var reacted = false
            if (message.reactions != null) {
                for (reaction in message.reactions!!) {
                    if (reaction.reaction == emoji) {
                        reacted = reaction.reacted
                        break
                    }
                }
            }
            val action: PublicMessage.Reaction.Action =
                if (reacted) PublicMessage.Reaction.Action.remove else PublicMessage.Reaction.Action.add
            bag.add(getChatKit(NCPCore.getInstance()).message
                .requestReactionMessage(message.messageId, channelId!!, emoji!!, action)
                .subscribe( { }) { throwable: Throwable ->
                    if (throwable is EndpointError) {
                        if (!activity.isFinishing)
                            ViewUtils.showErrorDialog(activity, null, activity.getString(nexus.chatui.R.string.request_error_repeat), false)
                    }
                }
            )
        }
    }

    interface ReactionClickListener {
        fun onReactionClick(emoji: String?)
    }

    /**
     * An inner class, so it reads the outer reactions list, message, listener and paging fields
     * directly.
     */
    inner class ReactionUsersAdapter(private val channelId: String) : RecyclerView.Adapter<ReactionUsersAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RowUserReactionItem(activity))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val userItem = holder.itemView as RowUserReactionItem
            val item = reactions[position]
            // Each map must have at least one entry, because first() throws on an empty key set.
            val account = item.keys.first()
            val reaction = item[account]
            activity.getString(nexus.chatui.R.string.user)
            userItem.descTv.visibility = View.GONE
            val name = account.displayName

            val currentAccount = NCPCore.getInstance().currentAccount
            // The description line is shown only on the current user's own row. currentAccount
            // must be non-null here.
            if (currentAccount!!.accountId == account.accountId) {
                userItem.descTv.visibility = View.VISIBLE
            }

            userItem.nameTv.text = name
            val emojiTv = userItem.emojiTv
            emojiTv.text = reaction?.reaction
            val avatar = userItem.avatar
            avatar.showAvatar(account, true)

            // Only a tap on the user's own row does anything: if the core is connected, it reports
            // that reaction to the listener and closes the sheet.
            userItem.setOnClickListener {
                val currentAccount1 = NCPCore.getInstance().currentAccount
                if (currentAccount1!!.accountId == account.accountId) {
                    if (ChatUiUtils.isCoreConnected(activity)) {
                        listener?.onReactionClick(reaction?.reaction)
                        bottomDialog?.dismiss()
                    }
                }
            }

            // Load the next page when the last row is bound
            if (position + 1 == reactions.size && reactionCount > reactions.size && !reactionEnded) {
                // For example, with reactionCount 120, binding row 49 of 50 fetches from row 49's
                // createdAt. After 100 rows, a page of 20 sets reactionEnded and paging stops.
                getReactions(channelId, message.messageId, selectedReaction, reaction?.createdAt, false)
            }
        }

        override fun getItemCount(): Int {
            return reactions.size
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
    }

}
