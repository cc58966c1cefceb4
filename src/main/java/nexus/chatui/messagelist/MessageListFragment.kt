/*
 * Builds the chat screen in code and drives one channel's message list. onCreateView lays out the
 * toolbar, call banner, pinned bar, reversed list and input frame, then launches ChannelLoader
 * with the channel or account id; init receives the loaded channel, builds the ChatEnterView,
 * subscribes to the view model's channel, owner, typing, pinned and call LiveData, and starts
 * paging. Rows come from MessageListAdapter, a SlidingListAdapter fed by MessageListSlidingData;
 * the view model reads and replaces the list through currentList, where pendingList covers the
 * time before an async diff commits. Input-bar actions arrive as ChatEnterViewDelegate callbacks,
 * row taps as MessageItemDelegate callbacks, and voice progress from AppMediaController; most of
 * them hand work to the chat kit message controller. Rx subscriptions gather in bag, which
 * onDestroyView clears.
 */
package nexus.chatui.messagelist

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.pagination.SlidingDataListener
import nexus.appui.utils.pagination.SlidingListAdapter
import nexus.chat.getChatKit
import nexus.chat.methods.TenorMedia
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatPlanRoute
import nexus.chatui.ChatUiController
import nexus.chatui.utils.ChatImageUtils
import nexus.core.util.FieldKey
import nexus.chatui.chatBackgroundColor
import nexus.chatui.R
import nexus.chatui.TransferListener
import nexus.chatui.adapters.GifAdapter
import nexus.chatui.bottomsheets.GifUtils
import nexus.chatui.bottomsheets.ReactionUtils
import nexus.chatui.bottomsheets.SnoozeUtils
import nexus.chatui.chat.ChatDetailsFragment
import nexus.chatui.chat.MapActivity
import nexus.chatui.chat.MessageInfoFragment
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.utils.AppMediaController
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.utils.PhotoUtils
import nexus.chatui.widgets.ActiveCallView
import nexus.chatui.widgets.chat.ChatEnterView
import nexus.chatui.widgets.chat.ChatMenuSheet
import nexus.chatui.widgets.messageview.ActionView
import nexus.chatui.widgets.messageview.EmptyView
import nexus.chatui.widgets.messageview.MessageItemDelegate
import nexus.chatui.widgets.messageview.MessageParams
import nexus.chatui.widgets.messageview.MessageView
import nexus.chatui.widgets.messageview.PaymentView
import nexus.chatui.widgets.rows.RowActionBar
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

/**
 * The chat screen: the messages of one channel, paged from local storage and the server, with the
 * input bar, the pinned message, the active call banner and the chat's menus. Opened by channel id,
 * or by account id for a direct chat.
 */
class MessageListFragment : BaseFragment(), ChatEnterView.ChatEnterViewDelegate, MessageItemDelegate,
    MessageListViewModel.Delegate, AppMediaController.PlaybackListener {

    /**
     * The entries of a message's menu, in the order they are offered.
     */
    enum class ContextMenuId {
        /**
         * showMessageMenu builds its labels from the list of these ids in this order and hands
         * that same list to BubbleMenuListener next to them.
         */
        REPLY, COPY, EDIT, PIN, UNPIN, FORWARD, REACTIONS, INFO, RESEND, DELETE
    }

    /**
     * LazyThreadSafetyMode.NONE takes no lock, so the owner must only be resolved from the main
     * thread; the store, extras and factory producers share this one lazy.
     */
    private val ownerLazy = lazy(LazyThreadSafetyMode.NONE, MessageListFragmentOwnerProducer { this })
    /**
     * Created on first access, which happens in onCreate when the delegate is set.
     */
    val viewModel: MessageListViewModel by createViewModelLazy(
        MessageListViewModel::class,
        MessageListFragmentStoreProducer(ownerLazy),
        MessageListFragmentExtrasProducer(null, ownerLazy),
        MessageListFragmentFactoryProducer(this, ownerLazy)
    )

    /**
     * Read once when the fragment object is built; ownership checks for menus, deletes, acks and
     * bubbles compare against it.
     */
    val myAccountId: String = CurrentAccountIdProvider()
    /**
     * Null until init; most handlers return early while it is null, and the channel observer
     * replaces it with each update.
     */
    var channel: ChannelObject? = null
    var dialog: AlertDialog? = null
    /**
     * Set in the delete sheet: true when its second entry, "delete for everyone", is picked.
     */
    var deleteForAll = false
    /**
     * Null before init and after onDestroyView, so every use goes through a safe call.
     */
    var chatEnterView: ChatEnterView? = null

    lateinit var layoutManager: LinearLayoutManager
    lateinit var activeCallLyt: FrameLayout
    lateinit var activeCallView: ActiveCallView
    lateinit var mapLyt: FrameLayout

    private lateinit var rootLyt: FrameLayout
    private lateinit var enterLyt: FrameLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MessageListAdapter
    private lateinit var actionBar: RowActionBar
    private lateinit var pinnedLyt: LinearLayout
    private lateinit var pinnedTv: TextView
    /**
     * The message currently shown in the pinned bar; the bar's tap and its close button both act
     * on it.
     */
    private var pinnedMessage: MessageObject? = null
    /**
     * The local id of the message being forwarded, set when the picker opens and cleared when its
     * REQUEST_FORWARD result comes back, even on cancel.
     */
    private var forwardMessageId: String? = null
    /**
     * When the chat opens with unread messages, this holds the last read server id (0 when
     * unknown); the first later message from someone else gets the unread label. Null shows no
     * label.
     */
    private var unreadFromId: Long? = null
    /**
     * The highest server id acknowledged as seen during this screen, so acks only move forward.
     */
    private var lastSeenAck = 0L
    /**
     * Holds the Rx requests started here; cleared in onDestroyView so their callbacks stop once
     * the view is gone.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseTag = TAG
        // This first access creates the view model, and the delegate is in place before any page
        // asks for currentList.
        viewModel.delegate = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        rootLyt = FrameLayout(context)
        rootLyt.setBackgroundColor(theme.getColor("key_mainBackground"))
        // the chat background chosen in the appearance settings: a picture, else a colour
        NCPCore.instance.currentAccount?.getIntPref(FieldKey.chatBackgroundColor)?.takeIf { it != 0 }?.let { rootLyt.setBackgroundColor(it) }
        // Applied after the colour, so a cached wallpaper replaces any background colour set
        // above.
        ChatImageUtils.getCachedWallpaper()?.let { rootLyt.background = it }

        val mainLyt = LinearLayout(context)
        mainLyt.orientation = LinearLayout.VERTICAL
        rootLyt.addView(mainLyt, ViewUtils.frameMatchMatch())

        // Views the static maps are drawn in before they are saved; never shown.
        mapLyt = FrameLayout(context)
        mapLyt.visibility = View.INVISIBLE
        // A fixed 300 by 200 dp size gives the map views a size to measure and draw at while they
        // stay invisible.
        rootLyt.addView(mapLyt, FrameLayout.LayoutParams(Theme.dp(300f), Theme.dp(200f)))

        toolbar = MaterialToolbar(context)
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.navigationIcon?.setTint(theme.getColor("key_actionBarText"))
        // The back arrow leaves through finish, which pops the back stack or closes the activity.
        toolbar.setNavigationOnClickListener { finish() }
        actionBar = RowActionBar(context)
        // Tapping the channel title row opens the same details screen as the info menu entry.
        actionBar.setOnClickListener { openDetails() }
        toolbar.addView(actionBar)
        // menuSelected returns false, leaving the click unhandled, while no channel is loaded.
        toolbar.setOnMenuItemClickListener { menuSelected(it.itemId) }
        mainLyt.addView(toolbar, ViewUtils.linearMatchWrap())

        activeCallLyt = FrameLayout(context)
        activeCallLyt.visibility = View.GONE
        activeCallView = ActiveCallView(context)
        activeCallLyt.addView(activeCallView, ViewUtils.frameMatchWrap())
        activeCallView.setOnClickListener { joinCall() }
        mainLyt.addView(activeCallLyt, ViewUtils.linearMatchWrap())

        pinnedLyt = LinearLayout(context)
        pinnedLyt.visibility = View.GONE
        pinnedLyt.gravity = Gravity.CENTER_VERTICAL
        pinnedLyt.setBackgroundColor(theme.getColor("key_whiteBackground"))
        pinnedLyt.setPadding(Theme.dp(10f), Theme.dp(5f), 0, Theme.dp(5f))
        pinnedLyt.setOnClickListener { pinnedMessage?.let { scrollToMessage(it.messageId) } }
        val pinIcon = ImageView(context)
        pinIcon.setImageResource(R.drawable.ic_pin)
        pinIcon.setColorFilter(theme.getColor("key_primaryColor"))
        pinnedLyt.addView(pinIcon, ViewUtils.linearParams(20, 20))
        pinnedTv = TextView(context)
        pinnedTv.isSingleLine = true
        pinnedTv.ellipsize = TextUtils.TruncateAt.END
        pinnedTv.setTextColor(theme.getColor("key_rowTextBlack"))
        pinnedTv.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        pinnedLyt.addView(pinnedTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val unpin = ImageView(context)
        unpin.setImageResource(R.drawable.ic_close)
        unpin.setColorFilter(theme.getColor("key_greyColor"))
        unpin.setPadding(Theme.dp(8f), Theme.dp(8f), Theme.dp(8f), Theme.dp(8f))
        // The close button takes the same path as UNPIN in the message menu, so it needs the
        // channel and a server connection.
        unpin.setOnClickListener { pinnedMessage?.let { messageMenuSelected(it, ContextMenuId.UNPIN) } }
        pinnedLyt.addView(unpin, ViewUtils.linearParams(36, 36))
        mainLyt.addView(pinnedLyt, ViewUtils.linearMatchWrap())

        val listLyt = FrameLayout(context)
        mainLyt.addView(listLyt, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        recyclerView = RecyclerView(context)
        // The newest message is item 0, drawn at the bottom.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        recyclerView.layoutManager = layoutManager
        // The recycled view pool is shared across chat screens, which is why onBindViewHolder
        // resets each row's delegate and channel type.
        recyclerView.setRecycledViewPool(ChatUiUtils.getMessageListRvPool())
        // With no item animator, diff updates apply without animation.
        recyclerView.itemAnimator = null
        adapter = MessageListAdapter()
        adapter.registerAdapterDataObserver(MessageListAdapterObserver(this, adapter))
        recyclerView.adapter = adapter
        listLyt.addView(recyclerView, ViewUtils.frameMatchMatch())

        enterLyt = FrameLayout(context)
        mainLyt.addView(enterLyt, ViewUtils.linearMatchWrap())

        // Tied to viewLifecycleOwner, so the callback is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A back press first closes the emoji keyboard or the attach sheet.
                if (chatEnterView?.destroyAllPopups(false) == false) return
                // The callback disables itself before re-dispatching; left enabled, the dispatcher
                // would call it again and the press would never leave the fragment.
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        })

        val channelId = arguments?.getString(EXTRA_CHANNEL_ID)
        val accountId = arguments?.getString(EXTRA_ACCOUNT_ID)
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view's lifecycle scope, so the load is cancelled if the view is
            // destroyed first.
            ChannelLoader(channelId, this@MessageListFragment, accountId).load()
        }
        return rootLyt
    }

    /**
     * Shows the loaded channel and starts following it.
     */
    fun init(channel: ChannelObject) {
        this.channel = channel
        // The input bar is built for the loaded channel: mentions, SMS and recording use it.
        ChatEnterView(rootLyt, channel, this).let { enterView ->
            enterView.delegate = this
            enterLyt.addView(enterView, ViewUtils.frameMatchWrap())
            chatEnterView = enterView
            enterView.setUpPopups(rootLyt)
            // If the fragment resumed before the channel arrived, onResume found no input bar, so
            // the bar is resumed here.
            if (isResumed) enterView.onResume()
            // onResume ran before the channel was known: the app learns now which chat is open.
            if (isResumed) channel.channelId?.let { ChatUiController.delegate?.setOpenChannelId(it) }
            val permissions = channel.permissions
            // Direct and saved chats get every input right, whatever the channel's permission list
            // holds.
            val all = channel.isDmOrSaved
            // The input bar is hidden entirely when the user may not send messages.
            enterView.visibility = if (all || permissions.contains(PublicChannel.Permissions.sendMessage)) View.VISIBLE else View.GONE
            // SMS is offered only in direct chats whose permissions include sendSMS; the last
            // argument tells the bar whether this is a direct chat.
            enterView.setPermissions(
                channel,
                all || permissions.contains(PublicChannel.Permissions.sendMedia),
                channel.isDirectMessage && permissions.contains(PublicChannel.Permissions.sendSMS),
                all || permissions.contains(PublicChannel.Permissions.sendStickersGifs),
                channel.isDirectMessage
            )
            // A draft saved in onPause is put back into the field.
            if (!channel.draft.isNullOrEmpty()) enterView.chatEditText.setText(channel.draft)
        }
        actionBar.setChannelInfo(channel, channel.owner)
        updateMenu(channel)
        // For example, with three unread messages and a last read id of 120, the label goes above
        // the first message from someone else with an id above 120.
        if (channel.unReadCount > 0) unreadFromId = channel.myLastReadMessageId ?: 0L

        viewModel.channel.observe(viewLifecycleOwner) {
            this.channel = it
            // a join or a new role changes what the user may write
            chatEnterView?.visibility = if (it.isDmOrSaved || it.permissions.contains(PublicChannel.Permissions.sendMessage)) View.VISIBLE else View.GONE
            // The owner loaded by the view model takes precedence; the channel's own owner is used
            // until it arrives.
            actionBar.setChannelInfo(it, viewModel.channelOwner.value ?: it.owner)
            updateMenu(it)
            // pinnedMessage only reports pinned messages; an unpin shows here.
            if (it.pinnedMessageId == null) showPinned(null)
        }
        viewModel.channelOwner.observe(viewLifecycleOwner) { owner ->
            this.channel?.let { actionBar.setChannelInfo(it, owner) }
        }
        // Actions without parameters are ignored; the rest update the typing line under the title.
        viewModel.channelAction.observe(viewLifecycleOwner) { action ->
            val params = action.second ?: return@observe
            this.channel?.let { actionBar.setTyping(it, Pair(action.first, params)) }
        }
        viewModel.pinnedMessage.observe(viewLifecycleOwner) { showPinned(it) }
        channel.channelId?.let { id ->
            viewModel.getActiveCall(id).observe(viewLifecycleOwner) { MessageListFragmentStartCheckCall(this).invoke(it) }
        }
        // Called after every observer is registered, with an empty list and position -1.
        adapter.slidingData.getItem(emptyList(), -1)
    }

    /**
     * Leaves the chat screen.
     */
    fun finish() {
        // Nothing happens once the fragment is no longer attached.
        if (!isAdded) return
        // When this screen sits on a back stack it is popped; otherwise the whole activity is
        // finished.
        if (parentFragmentManager.backStackEntryCount > 0) parentFragmentManager.popBackStack()
        else requireActivity().finish()
    }

    private fun updateMenu(channel: ChannelObject) {
        val menu = toolbar.menu
        // The menu is rebuilt on each channel update, so clearing it first prevents duplicate
        // entries.
        menu.clear()
        val delegate = ChatUiController.delegate
        // Call buttons need a direct chat, a known other party and a delegate that allows calls;
        // for example, a group gets only info, notifications and clear.
        if (channel.isDirectMessage && channel.owner != null && delegate?.canMakeCall() == true) {
            menu.add(Menu.NONE, MENU_CALL, Menu.NONE, R.string.call).setIcon(R.drawable.ic_call_black_24dp)
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(Menu.NONE, MENU_VIDEO_CALL, Menu.NONE, R.string.video_call).setIcon(R.drawable.ic_video_call_new)
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Saved messages have no details page, matching openDetails, which returns for them.
        if (!channel.isSavedMessage) menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.view_info)
        menu.add(Menu.NONE, MENU_NOTIFY, Menu.NONE, R.string.notifications)
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.clear_chat)
        // Tints every item's icon, including the call icons, with the action bar text colour;
        // items without an icon are skipped.
        for (i in 0 until menu.size()) menu.getItem(i).icon?.setTint(theme.getColor("key_actionBarText"))
    }

    private fun menuSelected(id: Int): Boolean {
        val channel = channel ?: return false
        when (id) {
            // Both entries share one branch; the video flag comes from which id was tapped, and
            // nothing is started without an owner and a channel id.
            MENU_CALL, MENU_VIDEO_CALL -> channel.owner?.let { owner ->
                channel.channelId?.let {
                    ChatUiController.delegate?.createCall(requireActivity(), PublicCall.CallType.peer2peer, id == MENU_VIDEO_CALL, owner, null, it)
                }
            }
            MENU_INFO -> openDetails()
            MENU_NOTIFY -> SnoozeUtils.getInstance(requireActivity()).showDialog(channel, null)
            // Clearing asks for confirmation first; clearChat runs only from the dialog's positive
            // button.
            MENU_CLEAR -> ViewUtils.showDialog(requireActivity(), getString(R.string.clear_chat), getString(R.string.clear_chat_msg)) { _, _ ->
                clearChat()
            }
        }
        return true
    }

    private fun openDetails() {
        val channel = channel ?: return
        when {
            channel.isSavedMessage -> return
            channel.isDirectMessage -> pushFragment(ContactDetailsFragment.getInstance(null, channel.ownerId, null, channel.channelId))
            else -> pushFragment(ChatDetailsFragment.getInstance(channel.id, object : ChatDetailsFragment.ChatDetailsListener {
                override fun chatDeleted() = finish()
            }))
        }
    }

    private fun clearChat() {
        val channelId = channel?.channelId ?: return
        // No request is sent unless isCoreConnected returns true.
        if (!ChatUiUtils.isCoreConnected(requireActivity())) return
        // The returned LiveData reports progress: the dialog shows on LOADING and is dismissed on
        // SUCCESS or ERROR, with an error dialog on ERROR.
        viewModel.clearChat(channelId).observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> progressDialog.show()
                Resource.Status.SUCCESS -> progressDialog.dismiss()
                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                    dialog = ViewUtils.showErrorDialog(requireActivity(), null, getString(R.string.request_error_repeat), false)
                }
            }
        }
    }

    private fun joinCall() {
        val channelId = channel?.channelId ?: return
        // Joins the channel's conference with an AccountObject built from this account's own id.
        ChatUiController.delegate?.createCall(requireActivity(), PublicCall.CallType.conference, false, AccountObject(myAccountId), null, channelId)
    }

    private fun showPinned(message: MessageObject?) {
        pinnedMessage = message
        if (message == null) {
            pinnedLyt.visibility = View.GONE
            return
        }
        // A pinned message with no text, such as a photo without a caption, shows the generic
        // "pinned message" label.
        pinnedTv.text = message.body?.takeIf { it.isNotEmpty() } ?: getString(R.string.pinned_message)
        pinnedLyt.visibility = View.VISIBLE
    }

    private fun scrollToMessage(messageId: Long) {
        // Only messages already loaded into the adapter can be found; an id that is not loaded
        // gives -1 and nothing scrolls.
        val index = adapter.currentList.indexOfFirst { it.messageId == messageId }
        // The offset is a third of the list's height, so the target lands away from the edge
        // rather than flush against it.
        if (index >= 0) layoutManager.scrollToPositionWithOffset(index, recyclerView.height / 3)
    }

    override fun onResume() {
        super.onResume()
        chatEnterView?.onResume()
        // Voice playback updates reach this screen only while it is resumed.
        AppMediaController.getInstance().playbackListener = this
        channel?.channelId?.let { ChatUiController.delegate?.setOpenChannelId(it) }
    }

    override fun onPause() {
        super.onPause()
        chatEnterView?.onPause()
        // An empty id tells the app that no chat is open while this screen is paused.
        ChatUiController.delegate?.setOpenChannelId("")
        AppMediaController.getInstance().stopPlaying()
        // The typed text stays as the chat's draft.
        val channel = channel ?: return
        val draft = chatEnterView?.messageText
        // Both the last visible message and the typed text are saved, so both can be restored when
        // the chat is opened again.
        getChatKit(NCPCore.getInstance()).channel.saveChannelState(channel.id, channel.lastVisibleMessageId, draft)
    }

    override fun onDestroyView() {
        chatEnterView?.onDestroy()
        chatEnterView?.destroyAllPopups(false)
        chatEnterView = null
        // The listener is only cleared if it is still this fragment, because another chat screen
        // may have taken it over.
        if (AppMediaController.getInstance().playbackListener === this) AppMediaController.getInstance().playbackListener = null
        // Disposing pending requests keeps their callbacks from reaching views that are being
        // destroyed.
        bag.clear()
        super.onDestroyView()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Forward picker results are handled here; every other result goes to the input bar.
        if (requestCode == REQUEST_FORWARD) {
            if (resultCode == Activity.RESULT_OK) forward(data)
            // Cleared on every forward result, including cancel, so a stale id is never forwarded
            // later.
            forwardMessageId = null
            return
        }
        chatEnterView?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        chatEnterView?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        chatEnterView?.onConfigurationChanged()
    }

    // region MessageListViewModel.Delegate
    /**
     * A list handed over is read back at once, even before the adapter has taken it: the view
     * model edits the last list it set. Set on the main thread only, in turn with the pages.
     */
    private var pendingList: List<MessageObject>? = null

    override var currentList: List<MessageObject>
        get() = pendingList ?: adapter.currentList
        set(value) {
            pendingList = value
            // The callback clears pendingList only if no newer list was set in the meantime: if
            // list A and then B are set, A's commit sees B still pending and leaves it.
            adapter.submitList(value) { if (pendingList === value) pendingList = null }
        }
    // endregion

    // region Message menu
    private fun showMessageMenu(message: MessageObject) {
        val channel = channel ?: return
        // A message counts as sent when it is not UNSENT and has a positive server id; a message
        // with only a local copy fails this test.
        val sent = message.status != PublicMessage.MessageStatus.UNSENT && message.messageId > 0
        val mine = message.ownerId == myAccountId
        // Action rows such as service notices cannot be replied to, pinned or forwarded.
        val action = message.getMessageView(channel.isDirectMessage) == MessageObject.MessageView.ACTION
        val canWrite = channel.isDmOrSaved || channel.permissions.contains(PublicChannel.Permissions.sendMessage)
        val canPin = channel.isDmOrSaved || channel.permissions.contains(PublicChannel.Permissions.pinMessages)
        val options = ArrayList<ContextMenuId>()
        if (sent && canWrite && !action) options.add(ContextMenuId.REPLY)
        if (!message.body.isNullOrEmpty() && message.state != 2) options.add(ContextMenuId.COPY)
        if (sent && mine && (message.type == PublicMessage.MessageType.TEXT || message.type == PublicMessage.MessageType.SMS)) options.add(ContextMenuId.EDIT)
        // One entry toggles: it reads UNPIN when this message is the channel's pinned one,
        // otherwise PIN.
        if (sent && canPin && !action) options.add(if (channel.pinnedMessageId == message.messageId) ContextMenuId.UNPIN else ContextMenuId.PIN)
        if (sent && !action) options.add(ContextMenuId.FORWARD)
        if (!message.reactions.isNullOrEmpty()) options.add(ContextMenuId.REACTIONS)
        if (sent && mine && !channel.isDmOrSaved) options.add(ContextMenuId.INFO)
        // Resend is offered only for the user's own unsent messages whose attachment is not still
        // processing.
        if (!sent && mine && message.attachStatus != MessageObject.AttachStatus.PROCESSING) options.add(ContextMenuId.RESEND)
        // Delete is always offered; delete() decides whether it stays local.
        options.add(ContextMenuId.DELETE)

        val items = ArrayList(options.map {
            when (it) {
                ContextMenuId.REPLY -> SelectMenuItem(getString(R.string.reply), R.drawable.ic_reply)
                ContextMenuId.COPY -> SelectMenuItem(getString(R.string.copy), R.drawable.ic_content_copy_black_24dp)
                ContextMenuId.EDIT -> SelectMenuItem(getString(R.string.edit), R.drawable.ic_edit)
                ContextMenuId.PIN -> SelectMenuItem(getString(R.string.pin), R.drawable.ic_pin)
                ContextMenuId.UNPIN -> SelectMenuItem(getString(R.string.unpin), R.drawable.ic_unpin)
                ContextMenuId.FORWARD -> SelectMenuItem(getString(R.string.forward), R.drawable.ic_forvard_black_24dp)
                ContextMenuId.REACTIONS -> SelectMenuItem(getString(R.string.reactions), R.drawable.ic_emoji)
                ContextMenuId.INFO -> SelectMenuItem(getString(R.string.info), R.drawable.ic_info_black_24dp)
                ContextMenuId.RESEND -> SelectMenuItem(getString(R.string.send_again), R.drawable.ic_resend)
                ContextMenuId.DELETE -> SelectMenuItem(getString(R.string.delete), R.drawable.ic_delete_black_24dp)
            }
        })
        // The first reaction the user has already made is passed to the sheet.
        val reacted = message.reactions?.firstOrNull { it.reacted == true }?.reaction
        ChatMenuSheet(requireActivity(), reacted, items, sent && !action).showDialog(BubbleMenuListener(options, this, message))
    }

    fun messageMenuSelected(message: MessageObject, id: ContextMenuId) {
        val channel = channel ?: return
        when (id) {
            ContextMenuId.REPLY -> chatEnterView?.setReplyMessage(message, viewModel.getMember(message.ownerId)!!, channel.channelType)
            ContextMenuId.COPY -> {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(null, message.body))
                ChatUiUtils.toast(requireContext(), R.string.copy)
            }
            ContextMenuId.EDIT -> chatEnterView?.setEditMessage(message, message.type == PublicMessage.MessageType.SMS)
            ContextMenuId.PIN -> pin(message, true)
            ContextMenuId.UNPIN -> pin(message, false)
            ContextMenuId.FORWARD -> {
                forwardMessageId = message.id
                // The picker's answer comes back to onActivityResult under REQUEST_FORWARD, where
                // forward reads forwardMessageId.
                SelectContactActivity.getInstance(this, SelectContactActivity.Action.Share, channel.id, null, REQUEST_FORWARD)
            }
            ContextMenuId.REACTIONS -> onEmojiClick(message)
            ContextMenuId.INFO -> channel.channelId?.let {
                pushFragment(MessageInfoFragment.getInstance(it, message.messageId, channel.recipientsCount))
            }
            ContextMenuId.RESEND -> getChatKit(NCPCore.getInstance()).message.resendMessage(message.id)
            ContextMenuId.DELETE -> delete(message)
        }
    }

    private fun pin(message: MessageObject, pin: Boolean) {
        val channelId = channel?.channelId ?: return
        if (!ChatUiUtils.isCoreConnected(requireActivity())) return
        progressDialog.show()
        val id = message.messageId.toString()
        // Exactly one of pinnedId and unPinnedId is set, and it carries the server id as a string.
        getChatKit(NCPCore.getInstance()).channel.requestChannelUpdate(
            channelId, pinnedId = if (pin) id else null, unPinnedId = if (pin) null else id
        ).subscribe(MessageListFragmentUnPinMessageSuccess(this), MessageListFragmentUnPinMessageError(this)).addTo(bag)
    }

    /**
     * Unsent messages are only removed here. Sent ones are deleted for this account, or for
     * everyone when the account may: its own messages, or with the delete permission.
     */
    private fun delete(message: MessageObject) {
        val channel = channel ?: return
        val channelId = channel.channelId
        // Unsent messages, or a channel with no server id, are removed from local storage only and
        // no request is sent.
        if (message.status == PublicMessage.MessageStatus.UNSENT || channelId == null) {
            getChatKit(NCPCore.getInstance()).message.deleteLocalMessage(message.id)
            return
        }
        val forAll = message.ownerId == myAccountId || channel.permissions.contains(PublicChannel.Permissions.deleteMessages)
        val items = arrayListOf(SelectMenuItem(getString(R.string.delete_for_me), R.drawable.ic_delete_black_24dp))
        // Saved messages never offer "delete for everyone", so the sheet then has a single entry.
        if (forAll && !channel.isSavedMessage) items.add(SelectMenuItem(getString(R.string.delete_for_everyone), R.drawable.ic_delete_black_24dp))
        SelectMenuSheet(requireActivity(), getString(R.string.delete_message), items).showDialog { position ->
            if (!ChatUiUtils.isCoreConnected(requireActivity())) return@showDialog
            // Position 1 exists only when the second entry was added, so any other pick deletes
            // for this account alone.
            deleteForAll = position == 1
            progressDialog.show()
            getChatKit(NCPCore.getInstance()).message.requestDeleteMessage(channelId, arrayOf(message.messageId.toString()), deleteForAll)
                .subscribe(DeleteSuccessConsumer(this), DeleteErrorConsumer(this)).addTo(bag)
        }
    }

    /**
     * Forwards to the picked chat, or to the direct chat with the picked account.
     */
    private fun forward(data: Intent?) {
        val localMessageId = forwardMessageId ?: return
        val messageController = getChatKit(NCPCore.getInstance()).message
        val channelId = data?.getStringExtra(SelectContactActivity.RESULT_EXTRA_CHANNEL_ID)
        // A picked chat is used directly; otherwise the first picked account is used, with a
        // direct chat created for it.
        if (channelId != null) {
            messageController.forwardMessage(channelId, localMessageId)
            ChatUiUtils.toast(requireContext(), R.string.message_forwarded)
            return
        }
        val accountId = data?.getStringArrayListExtra(SelectContactActivity.RESULT_EXTRA_ACCOUNT_IDS)?.firstOrNull() ?: return
        lifecycleScope.launch {
            // A failed creation becomes null and ends in the error toast rather than propagating.
            val dm = try {
                getChatKit(NCPCore.getInstance()).channel.createDMAsync(accountId)
            } catch (e: Exception) {
                null
            }
            val dmChannelId = dm?.channelId
            if (dmChannelId == null) {
                ChatUiUtils.toast(requireContext(), R.string.error)
            } else {
                messageController.forwardMessage(dmChannelId, localMessageId)
                ChatUiUtils.toast(requireContext(), R.string.message_forwarded)
            }
        }
    }
    // endregion

    // region Mentions
    /**
     * Shows progress while the mentioned account is looked up.
     */
    fun openMentionUser() = showMentionProgress()

    fun showMentionAccount(account: AccountObject?) = handleMentionAccount(account)
    // endregion

    // region ChatEnterViewDelegate
    override fun needSendText(text: String, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>, linkPreview: MessageObject.LinkPreview?) {
        val channel = channel ?: return
        getChatKit(NCPCore.getInstance()).message.addTextMessage(arrayOf(channel.id), text, mentions, null, linkPreview, replyMessageId)
    }

    override fun needSendSms(text: String, number: String, planNumber: String?, selectedRoute: ChatPlanRoute?, replyMessageId: Long?, message: MessageObject?) {
        val planId = selectedRoute?.profilePlanId()
        val serviceId = selectedRoute?.serviceId()
        // Without a route giving both a plan id and a service id, the progress is hidden and
        // nothing is sent.
        if (planId == null || serviceId == null) {
            chatEnterView?.hideProgress()
            return
        }
        viewModel.sendBillingSms(planId, serviceId, number, text).observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> {}
                // On success the attached message and the typed text are cleared.
                Resource.Status.SUCCESS -> chatEnterView?.closeAttachedMessage(true, true)
                Resource.Status.ERROR -> {
                    chatEnterView?.hideProgress()
                    dialog = ViewUtils.showErrorDialog(requireActivity(), null, it.message ?: getString(R.string.error), false)
                }
            }
        }
    }

    override fun needSendGif(gif: TenorMedia, text: String?, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>) {
        val channel = channel ?: return
        getChatKit(NCPCore.getInstance()).message.addGifMessage(channel.id, gif, text ?: "", mentions, replyMessageId)
    }

    /**
     * The emoji keyboard offers no sticker sets, so there is nothing to send.
     */
    override fun needSendSticker(stickerId: String?, replyMessageId: Long?) {}

    override fun needSendVoice(voice: PublicMessage.MessageMedia.MediaVoice, replyMessageId: Long?) {
        val channel = channel ?: return
        val file = AppMediaController.getInstance().getRecordedFile(voice) ?: return
        getChatKit(NCPCore.getInstance()).message.addVoiceMessage(channel.id, file.absolutePath, voice, replyMessageId)
    }

    override fun needSendVideo(video: String, text: String?, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>) {
        val channel = channel ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val struct = PhotoUtils.generateVideoStruct(video)
            // A video that yields no struct, or one with an empty local path, is not sent and the
            // user gets a toast on the main thread.
            if (struct == null || struct.localUrl.isEmpty()) {
                launch(Dispatchers.Main) { VideoSendErrorToast(this@MessageListFragment).show() }
                return@launch
            }
            val media = PublicMessage.MessageMedia.MediaVideo(
                "", struct.h, struct.w, struct.mimeType, struct.duration, null, struct.size
            )
            getChatKit(NCPCore.getInstance()).message.addVideoMessage(channel.id, struct.localUrl, struct.thumbUrl, media, text, mentions, replyMessageId)
        }
    }

    override fun needSendPhotos(selectedPhotos: ArrayList<String>, text: String?, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>) {
        val channel = channel ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            // The caption goes with the first photo only.
            selectedPhotos.forEachIndexed { index, path ->
                val caption = if (index == 0) text else null
                // Later photos get no mentions; the video branch turns that null into an empty
                // list.
                val captionMentions = if (index == 0) mentions else null
                when {
                    // Videos picked along with photos go through needSendVideo, which starts its
                    // own IO job.
                    PhotoUtils.isVideoFile(path) -> needSendVideo(path, caption, replyMessageId, captionMentions ?: arrayListOf())
                    path.endsWith(".gif", true) -> {
                        val struct = PhotoUtils.generateGifStruct(path)
                        // An image that fails to process is skipped with a toast; the remaining
                        // paths are still sent.
                        if (struct.localUrl.isEmpty()) {
                            launch(Dispatchers.Main) { GifSendErrorToast(this@MessageListFragment).show() }
                        } else {
                            val gif = PublicMessage.MessageMedia.MediaGif(h = struct.h, w = struct.w, mimeType = struct.mimeType, size = struct.size)
                            getChatKit(NCPCore.getInstance()).message.addGifMessage(channel.id, struct.localUrl, struct.thumbUrl, gif, null, caption, captionMentions, replyMessageId)
                        }
                    }
                    else -> {
                        val struct = PhotoUtils.generateImageStruct(path, false)
                        if (struct.localUrl.isEmpty()) {
                            launch(Dispatchers.Main) { PhotoSendErrorToast(this@MessageListFragment).show() }
                        } else {
                            val image = PublicMessage.MessageMedia.MediaImage("", struct.h, struct.w, struct.mimeType, struct.size)
                            getChatKit(NCPCore.getInstance()).message.addImageMessage(channel.id, struct.localUrl, struct.thumbUrl, image, caption, captionMentions, replyMessageId)
                        }
                    }
                }
            }
        }
    }

    override fun needSendFiles(files: ArrayList<String>, replyMessageId: Long?) {
        val channel = channel ?: return
        // Files are prepared off the main thread by FileMessageSender.
        lifecycleScope.launch(Dispatchers.IO) { FileMessageSender(files, channel, replyMessageId).send() }
    }

    override fun needSendLocation(name: String, lat: Double, lng: Double, replyMessageId: Long?) {
        val channel = channel ?: return
        getChatKit(NCPCore.getInstance()).message.addLocationMessage(channel.id, lat, lng, name, null, replyMessageId)
    }

    override fun needSendContact(name: String, number: String, accountId: String?, replyMessageId: Long?) {
        val channel = channel ?: return
        // The name is split at the first space only: "Ann Marie Lee" gives first name "Ann" and
        // last name "Marie Lee", and a single word leaves the last name null.
        val parts = name.trim().split(" ", limit = 2)
        val contact = PublicMessage.MessageMedia.MediaContact(number, null, accountId, parts.getOrNull(0), parts.getOrNull(1))
        getChatKit(NCPCore.getInstance()).message.addContactMessage(channel.id, contact, replyMessageId)
    }

    override fun needSendAction(action: PublicMessage.MessageAction?) {
        val channelId = channel?.channelId ?: return
        action ?: return
        // Actions are sent only while the network is connected; otherwise they are dropped.
        if (NCPCore.getInstance().network.isConnected) getChatKit(NCPCore.getInstance()).channel.requestChannelAction(channelId, action)
    }

    /**
     * Opens the GIF search; a picked GIF is sent like one from the GIF page.
     */
    override fun needSearchGif() {
        GifUtils.getInstance(requireActivity()).showGifDialog(requireActivity(), object : GifAdapter.GifListener {
            override fun nextGif() {}

            override fun onGifClick(gif: TenorMedia) {
                val enterView = chatEnterView
                // The typed text becomes the caption (null when empty), together with the current
                // reply and mentions, and the input is then cleared.
                needSendGif(gif, enterView?.messageText?.ifEmpty { null }, enterView?.replyMsgId, enterView?.getMentions() ?: arrayListOf())
                enterView?.closeAttachedMessage(true)
            }
        }, true)
    }

    override fun needShowPayments() {
        val owner = channel?.owner ?: return
        ChatUiController.delegate?.openSendMoney(requireActivity(), owner, object : TransferListener {
            override fun transferView(walletMessage: PublicMessage.MessageMedia.MediaWallet, updatedAt: Double?, note: String) {
                // The payment goes to the chat partner's account and may reply to the attached
                // message.
                getChatKit(NCPCore.getInstance()).message.addPaymentMessage(owner.accountId, note, walletMessage, updatedAt, chatEnterView?.replyMsgId)
                chatEnterView?.closeAttachedMessage(false)
            }
        })
    }

    /**
     * An image from the keyboard is copied to the cache and sent as a photo or GIF.
     */
    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int): Boolean {
        val description = inputContentInfo.description
        // GIF and PNG keep their type; every other mime type is saved as jpg.
        val ext = if (description.hasMimeType("image/gif")) "gif" else if (description.hasMimeType("image/png")) "png" else "jpg"
        try {
            inputContentInfo.requestPermission()
        } catch (e: Exception) {
            // Returning false tells the keyboard the content was not accepted.
            return false
        }
        val uri: Uri = inputContentInfo.contentUri
        lifecycleScope.launch(Dispatchers.IO) {
            val path = ChatUiUtils.copyFileToCache(uri, ext)
            // Permission to read the URI is released once the copy exists in the cache.
            inputContentInfo.releasePermission()
            // The copy goes through needSendPhotos, which sends it as a GIF when the path ends in
            // .gif.
            if (path != null) needSendPhotos(arrayListOf(path), null, chatEnterView?.replyMsgId, arrayListOf())
        }
        return true
    }

    override fun needEditMessage(messageId: Long, text: String, mentions: ArrayList<PublicMessage.Entity>) {
        val channelId = channel?.channelId ?: return
        // Success clears the edit state; a failure hides the progress and shows an error dialog.
        getChatKit(NCPCore.getInstance()).message.requestEditMessage(channelId, messageId, text, mentions.toTypedArray())
            .subscribe({
                chatEnterView?.closeAttachedMessage(true)
            }, {
                chatEnterView?.hideProgress()
                dialog = ViewUtils.showErrorDialog(requireActivity(), null, getString(R.string.error_edit_message), false)
            }).addTo(bag)
    }

    override fun needSelectMessage(attachedMessageId: Long) = scrollToMessage(attachedMessageId)
    // endregion

    // region MessageItemDelegate
    override fun onAvatarClick(message: MessageObject?) {
        message ?: return
        pushFragment(ContactDetailsFragment.getInstance(null, message.ownerId, null, null))
    }

    override fun onBubbleClick(message: MessageObject, longPress: Boolean, adapterPosition: Int, selectedPosition: Int): Boolean {
        if (longPress) showMessageMenu(message)
        // Only a long press is consumed; a short tap returns false.
        return longPress
    }

    /**
     * Accounts and roles are looked up, links, addresses and numbers opened outside the app.
     */
    override fun onMentionClick(message: MessageObject, mention: PublicMessage.Entity) {
        // An entity type outside the enum's range is ignored.
        val type = PublicMessage.Entity.EntityType.values().getOrNull(mention.type) ?: return
        val text = message.body?.let { body ->
            val start = mention.start ?: 0
            val end = mention.end ?: 0
            // The text is cut only when 0 ≤ start ≤ end ≤ length: with start 4 and end 9 in a
            // 20-character body it is characters 4 to 8; otherwise text is null.
            if (start in 0..end && end <= body.length) body.substring(start, end) else null
        }
        val uri = when (type) {
            PublicMessage.Entity.EntityType.USER -> {
                // User mentions need an account lookup, so they are handed to MentionClickHandler
                // on the IO dispatcher and never reach the intent below.
                lifecycleScope.launch(Dispatchers.IO) { MentionClickHandler(message, mention, this@MessageListFragment).onMentionClick() }
                return
            }
            PublicMessage.Entity.EntityType.URL, PublicMessage.Entity.EntityType.URL_PREVIEW -> (mention.value ?: text)?.let {
                if (it.contains("://")) it else "http://$it"
            }
            PublicMessage.Entity.EntityType.EMAIL -> text?.let { "mailto:$it" }
            PublicMessage.Entity.EntityType.PHONE_NUMBER -> text?.let { "tel:$it" }
            else -> null
        } ?: return
        try {
            // Phone numbers open the dialer rather than calling; when no app can handle the
            // intent, a toast is shown.
            startActivity(Intent(if (type == PublicMessage.Entity.EntityType.PHONE_NUMBER) Intent.ACTION_DIAL else Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: Exception) {
            ChatUiUtils.toast(requireContext(), R.string.error)
        }
    }

    override fun onAttachmentClick(attachment: MessageObject, adapterPosition: Int) {
        val channel = channel ?: return
        val media = attachment.mediaObject
        when (attachment.type) {
            PublicMessage.MessageType.IMAGE, PublicMessage.MessageType.VIDEO, PublicMessage.MessageType.GIF ->
                pushFragment(PhotoViewerFragment.instanceForMessage(channel.id, attachment.id))
            PublicMessage.MessageType.AUDIO, PublicMessage.MessageType.VOICE -> AppMediaController.getInstance().playMessage(attachment)
            PublicMessage.MessageType.FILE -> attachment.localUrl?.let { ChatUiUtils.openForView(File(it), requireActivity()) }
            PublicMessage.MessageType.LOCATION -> media?.location?.let {
                MapActivity.getInstance(this, false, it.latitude, it.longitude, it.label)
            }
            PublicMessage.MessageType.CONTACT -> media?.contact?.let { contact ->
                val accountId = contact.accountId
                // A shared contact without an account opens details by phone number; with an
                // account, the account is fetched first while a progress dialog shows.
                if (accountId.isNullOrEmpty()) {
                    pushFragment(ContactDetailsFragment.getInstance(null, null, contact.phoneNumber, null))
                } else {
                    progressDialog.show()
                    getAccount(NCPCore.getInstance()).getAccount(accountId)
                        .subscribe(AttachmentAccountConsumer(this, media), AttachmentErrorConsumer(this)).addTo(bag)
                }
            }
            PublicMessage.MessageType.PAYMENT -> media?.wallet?.let {
                ChatUiController.delegate?.openTransferInfo(requireActivity(), it, attachment.body ?: "")
            }
        }
    }

    override fun onReplyClick(messageId: Long) = scrollToMessage(messageId)

    /**
     * Marks others' messages as seen, the newest shown one at a time.
     */
    override fun needSendSeenAck(message: MessageObject?) {
        message ?: return
        val channelId = channel?.channelId ?: return
        // Own messages, and messages at or below the last acked id, are skipped: after message 50
        // is acked, a later bind of message 48 sends nothing.
        if (message.ownerId == myAccountId || message.messageId <= lastSeenAck) return
        // Relies on the status enum's order: SEEN and every status after it already count as seen.
        if (message.status.ordinal >= PublicMessage.MessageStatus.SEEN.ordinal) return
        lastSeenAck = message.messageId
        getChatKit(NCPCore.getInstance()).message.localMessageSeen(channelId, message.messageId)
    }

    override fun onCreateMap(localMessageId: String, location: PublicMessage.MessageMedia.MediaLocation) =
        loadStaticMap(localMessageId, location)

    /**
     * Tells the chat what is being uploaded while a file of this message goes up.
     */
    override fun onSendAction(message: MessageObject) {
        needSendAction(
            when (message.type) {
                PublicMessage.MessageType.IMAGE, PublicMessage.MessageType.GIF -> PublicMessage.MessageAction.uploadingImage
                PublicMessage.MessageType.VIDEO -> PublicMessage.MessageAction.uploadingVideo
                PublicMessage.MessageType.AUDIO, PublicMessage.MessageType.VOICE -> PublicMessage.MessageAction.uploadingAudio
                else -> PublicMessage.MessageAction.uploadingDocument
            }
        )
    }

    /**
     * A call bubble calls the other side again, with or without video as before.
     */
    override fun onCallClick(message: MessageObject) {
        val channel = channel ?: return
        val owner = channel.owner ?: return
        val channelId = channel.channelId ?: return
        ChatUiController.delegate?.createCall(
            requireActivity(), PublicCall.CallType.peer2peer, message.mediaObject?.call?.video == true, owner, null, channelId
        )
    }

    override fun onEmojiClick(message: MessageObject) {
        ReactionUtils.getInstance(requireActivity()).showAllReactions(message, ReactionClickHandler(this, message))
    }
    // endregion

    // region Voice playback
    private fun findMessageView(localMessageId: String): MessageView? {
        // Only rows currently attached are searched, so progress for a row scrolled off screen is
        // dropped.
        for (i in 0 until recyclerView.childCount) {
            val view = recyclerView.getChildAt(i) as? MessageView ?: continue
            if (view.currentMessage.id == localMessageId) return view
        }
        return null
    }

    override fun onPlaybackProgress(localMessageId: String, seconds: Int, progress: Float) {
        findMessageView(localMessageId)?.updateAudioPlayingProgress(seconds, progress)
    }

    override fun onPlaybackStateChanged(localMessageId: String, playing: Boolean, ended: Boolean) {
        findMessageView(localMessageId)?.updatePlayImage(if (playing) R.drawable.ic_pause_black_24dp else R.drawable.ic_play, ended)
    }
    // endregion

    /**
     * The messages, newest first; each row is a MessageView, PaymentView, ActionView or EmptyView
     * by what the message is.
     */
    inner class MessageListAdapter : SlidingListAdapter<MessageObject, RecyclerView.ViewHolder>(
        AsyncDifferConfig.Builder(MessageDiff).build(), MessageListSlidingData(viewModel)
    ) {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view)

        init {
            // A page was loaded for the list as it stood when asked for: messages that came in
            // while it loaded stay in the list it gives.
            slidingData.listener = object : SlidingDataListener<MessageObject> {
                override fun setCurrentList(list: List<MessageObject>, commitCallback: Runnable) {
                    // Keeps messages from the current list that the page lacks, matched by local
                    // id or server id.
                    val arrived = this@MessageListFragment.currentList.filter { m -> list.none { it.id == m.id || it.messageId == m.messageId } }
                    // The merged list is re-sorted by server id, newest first: a page of 100 down
                    // to 81 plus an arrived 101 becomes 101, 100 … 81.
                    val merged = if (arrived.isEmpty()) list else (list + arrived).sortedByDescending { it.messageId }
                    // Set before submitting so currentList returns the merged list during the
                    // async diff.
                    pendingList = merged
                    submitList(merged) {
                        if (pendingList === merged) pendingList = null
                        // The paging source's commit callback runs only after the adapter has
                        // taken the merged list.
                        commitCallback.run()
                    }
                }
            }
        }

        /**
         * The view type is the ordinal of the message's MessageView kind, decoded back in
         * onCreateViewHolder.
         */
        override fun getItemViewType(position: Int): Int =
            getItem(position).getMessageView(channel?.isDirectMessage == true).ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            // Action, empty and payment rows are built new; other messages take a prebuilt
            // MessageView from chatMessageCellsCache under its lock, and a new one is built only
            // when the cache is empty.
            val view: View = when (MessageObject.MessageView.values()[viewType]) {
                MessageObject.MessageView.ACTION -> ActionView(context)
                MessageObject.MessageView.EMPTY -> EmptyView(context)
                MessageObject.MessageView.PAYMENT -> PaymentView(context)
                else -> synchronized(ChatUiUtils.chatMessageCellsCache) { ChatUiUtils.chatMessageCellsCache.removeFirstOrNull() } ?: MessageView(context)
            }
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = getItem(position)
            val channel = channel ?: return
            val owner = viewModel.getMember(message.ownerId)!!
            // The layout is reversed, so position + 1 is the older message drawn above and
            // position - 1 the newer one below.
            val above = currentList.getOrNull(position + 1)
            val below = currentList.getOrNull(position - 1)
            // A date label heads the first message of each day, and the oldest loaded message.
            val showDate = above == null || !sameDay(above.createdAt, message.createdAt)
            val from = unreadFromId
            // The label marks one message: the first one after unreadFromId, given that the one
            // above is at or below it; with unreadFromId 120 it shows on 121 when the message
            // above is 120.
            val showUnread = from != null && message.messageId > from && (above == null || above.messageId <= from) &&
                message.ownerId != myAccountId
            val date = Dates.formatChatActionDate(message.createdAt)
            // Rows come from a pool shared by every chat screen, so each bind points them here.
            when (val view = holder.itemView) {
                is MessageView -> {
                    view.delegate = this@MessageListFragment
                    view.setChannelType(channel.channelType)
                    view.bind(message, owner, position, params(message, above, below), requireActivity())
                    showLabels(view.dateTv, view.unreadMsgTv, showDate, showUnread, date)
                }
                is PaymentView -> {
                    view.delegate = this@MessageListFragment
                    view.setChannelType(channel.channelType)
                    view.bind(message, owner, position, params(message, above, below), requireActivity())
                    showLabels(view.dateTv, view.unreadMsgTv, showDate, showUnread, date)
                }
                is ActionView -> {
                    view.setDelegate(this@MessageListFragment)
                    view.bind(message, owner, channel.channelType, position)
                    showLabels(view.dateTv, view.unreadMsgTv, showDate, showUnread, date)
                }
                is EmptyView -> {
                    view.delegate = this@MessageListFragment
                    view.bind(message, position)
                }
            }
        }

        private fun showLabels(dateTv: TextView, unreadTv: TextView, showDate: Boolean, showUnread: Boolean, date: String) {
            dateTv.text = date
            dateTv.visibility = if (showDate) View.VISIBLE else View.GONE
            unreadTv.visibility = if (showUnread) View.VISIBLE else View.GONE
        }

        /**
         * A message continues the group of the one above it from the same sender, and ends the
         * group when the one below is from someone else.
         */
        private fun params(message: MessageObject, above: MessageObject?, below: MessageObject?): MessageParams {
            // A neighbour groups with the message when it has the same sender, was sent the same
            // day, and has a type code of 11 or less, 200 or 300.
            fun groups(other: MessageObject?) = other != null && other.ownerId == message.ownerId &&
                (other.type <= 11 || other.type == 200 || other.type == 300) && sameDay(other.createdAt, message.createdAt)
            // The flags are: whether the message is the user's own, whether it continues the group
            // above, and whether it ends its group.
            return MessageParams(message.ownerId == myAccountId, groups(above), !groups(below))
        }

        /**
         * Calendar.getInstance uses the device's default time zone, so day boundaries follow local
         * time.
         */
        private fun sameDay(a: Long, b: Long): Boolean {
            val first = Calendar.getInstance().apply { timeInMillis = a }
            val second = Calendar.getInstance().apply { timeInMillis = b }
            return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
        }
    }

    private object MessageDiff : DiffUtil.ItemCallback<MessageObject>() {
        /**
         * Identity is the local id, so a row keeps its place when the server id arrives.
         */
        override fun areItemsTheSame(oldItem: MessageObject, newItem: MessageObject) = oldItem.id == newItem.id

        /**
         * The same object short-circuits; otherwise only fields that change what a row shows are
         * compared.
         */
        override fun areContentsTheSame(oldItem: MessageObject, newItem: MessageObject) =
            oldItem === newItem || (oldItem.status == newItem.status && oldItem.attachStatus == newItem.attachStatus &&
                oldItem.body == newItem.body && oldItem.updatedAt == newItem.updatedAt && oldItem.state == newItem.state &&
                oldItem.seenCount == newItem.seenCount && oldItem.messageId == newItem.messageId &&
                oldItem.reactions.contentEquals(newItem.reactions) && oldItem.localFileId == newItem.localFileId &&
                oldItem.localThumbId == newItem.localThumbId && oldItem.linkPreview == newItem.linkPreview)
    }

    companion object {
        const val TAG = "MessageListFragment"
        private const val EXTRA_CHANNEL_ID = "channelId"
        private const val EXTRA_ACCOUNT_ID = "accountId"
        /**
         * Request code for the forward picker, matched in onActivityResult.
         */
        private const val REQUEST_FORWARD = 101
        private const val MENU_CALL = 1
        private const val MENU_VIDEO_CALL = 2
        private const val MENU_INFO = 3
        private const val MENU_NOTIFY = 4
        private const val MENU_CLEAR = 5

        /**
         * The arguments OpenFragmentActivity opens the chat with.
         */
        @JvmStatic
        fun getBundle(channelId: String?, accountId: String? = null): Bundle = Bundle().apply {
            putString(EXTRA_CHANNEL_ID, channelId)
            putString(EXTRA_ACCOUNT_ID, accountId)
        }

        /**
         * The chat by its channel id, or the direct chat with the account; null without either.
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(context: Context, channelId: String?, accountId: String? = null): MessageListFragment? {
            // Without a channel id or an account id there is no chat to open.
            if (channelId.isNullOrEmpty() && accountId.isNullOrEmpty()) return null
            // Fills the MessageView cache that onCreateViewHolder takes rows from.
            ChatUiUtils.generateMsgViewCache(false)
            return MessageListFragment().apply { arguments = getBundle(channelId, accountId) }
        }
    }
}
