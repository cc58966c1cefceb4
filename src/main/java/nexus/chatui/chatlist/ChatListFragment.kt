/*
 * Shows the chat list in a fragment whose whole view tree is built in code: an app bar with a
 * search action, the list, a shimmer placeholder, an empty-state animation and a button that
 * starts new chats. Pages come from the adapter's sliding data. They pass through a listener that
 * merges them with the rows already shown, then reach the adapter through a delegate that is also
 * handed to the view model, so both paths share one current list. While the fragment is paused or
 * hidden, new lists are parked in lastUpdate and applied when it shows again. Long presses open a
 * menu of channel actions, and results from the contact pickers and channel creation open the new
 * chat.
 */
package nexus.chatui.chatlist

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import java.util.Locale
import kotlin.math.abs
import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.pagination.SlidingData
import nexus.appui.utils.pagination.SlidingDataListener
import nexus.chat.getChatKit
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.adapters.interfaces.NewOnItemClickListener
import nexus.chatui.bottomsheets.SnoozeUtils
import nexus.chatui.chat.CreateChannelActivity
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.search.SearchFragment
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.PhoneNumUtils
import nexus.appui.utils.ScrollingFABBehavior
import nexus.chatui.widgets.fab.CustomFab
import nexus.chatui.widgets.rows.RowChatLoader
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.models.AccountObject

class ChatListFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ChatListAdapter
    private lateinit var layoutManager: LinearLayoutManager

    // 加载中显示的 shimmer 遮罩
    private lateinit var loaderView: ShimmerFrameLayout

    private lateinit var emptyLyt: LinearLayout
    private lateinit var lottieImg: LottieAnimationView

    // 隐藏时更新的数据先保存到这里, 显示时再应用更新
    private var lastUpdate: List<ChannelObject>? = null

    /**
     * True from onPause until onResume, and while the fragment is hidden; while set, the delegate
     * stores new lists in lastUpdate instead of submitting them to the adapter.
     */
    private var viewHidden = false

    /**
     * Scoped to this fragment by viewModels(), so the sliding data, the delegate and the click
     * handlers all talk to the same instance.
     */
    internal val viewModel: ChatListViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val coordinatorLayout = CoordinatorLayout(context)
        coordinatorLayout.setBackgroundColor(theme.getColor("key_whiteBackground"))
        coordinatorLayout.layoutParams = ViewUtils.coordinatMatchMatch()
        // Animates children as they are added or change visibility, such as the empty layout and
        // the loader switching on and off.
        coordinatorLayout.layoutTransition = LayoutTransition()

        val appBarLayout = AppBarLayout(context)
        appBarLayout.setBackgroundColor(theme.getColor("key_actionBar"))
        val appParams = ViewUtils.coordinatMatchWrap()
        appParams.behavior = AppBarLayout.Behavior()
        coordinatorLayout.addView(appBarLayout, appParams)

        toolbar = MaterialToolbar(context)
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        val title = getString(R.string.tab_chats)
        this.title = title
        // Only the search item is inflated, so the click handler below opens search without
        // checking which item fired.
        toolbar.inflateMenu(R.menu.item_search)
        toolbar.menu.findItem(R.id.menu_main_search)?.setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_search))
        // 设置菜单项的点击事件
        toolbar.setOnMenuItemClickListener { item ->
            pushFragment(SearchFragment.getInstance())
            true // 返回 true 表示事件已经被处理
        }
        appBarLayout.addView(toolbar)

        emptyLyt = LinearLayout(context)
        emptyLyt.visibility = View.GONE
        emptyLyt.gravity = Gravity.CENTER
        emptyLyt.orientation = LinearLayout.VERTICAL
        // Added before the list, so the list draws over it; it only shows when the list is empty
        // and the loader is gone.
        coordinatorLayout.addView(emptyLyt, ViewUtils.coordinatMatchWrap().also {
            it.gravity = Gravity.CENTER_VERTICAL
        })

        lottieImg = LottieAnimationView(requireContext())
        lottieImg.setAnimation(R.raw.no_chats)
        emptyLyt.addView(lottieImg, ViewUtils.linearParams(210, 210))
        lottieImg.repeatCount = LottieDrawable.INFINITE
        lottieImg.playAnimation()

        val emptyTv = TextView(context)
        emptyLyt.addView(emptyTv, ViewUtils.linearMatchWrap())
        emptyTv.typeface = Theme.font_2
        emptyTv.gravity = Gravity.CENTER
        emptyTv.setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
        emptyTv.minLines = 3
        emptyTv.setText(R.string.no_chats_found)
        emptyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        emptyTv.setTextColor(theme.getColor("key_greyColor"))

        val style = nexus.appui.R.style.ScrollbarRecyclerView

        // 修改滚动条样式
        recyclerView = RecyclerView(ContextThemeWrapper(context, style))

        // 调整滚动条外观
        recyclerView.clipToPadding = false
        recyclerView.isVerticalFadingEdgeEnabled = true
        // Tells the list its own size does not depend on the adapter's contents, so item changes
        // don't trigger a full relayout.
        recyclerView.setHasFixedSize(true)
        recyclerView.isVerticalScrollBarEnabled = true
        recyclerView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        recyclerView.scrollBarFadeDuration = 0

        recyclerView.addItemDecoration(SpaceItemDecoration(Theme.dp(76f)))
        coordinatorLayout.addView(recyclerView, ViewUtils.coordinatMatchMatch().also {
            // Places the list below the app bar and lets the app bar react to its scrolling.
            it.behavior = AppBarLayout.ScrollingViewBehavior(context, null)
        })

        // Added after the list with the same behavior, so it lines up below the app bar and covers
        // the list while loading.
        loaderView = ShimmerFrameLayout(context)
        loaderView.visibility = View.GONE

        // 设置骨架屏动画效果
        val shimmer = Shimmer.AlphaHighlightBuilder().setDuration(2300)
            .build()
        loaderView.setShimmer(shimmer)

        coordinatorLayout.addView(loaderView, ViewUtils.coordinatMatchMatch().also {
            it.behavior = AppBarLayout.ScrollingViewBehavior(context, null)
        })
        val loadLyt = LinearLayout(context)
        loadLyt.orientation = LinearLayout.VERTICAL

        loaderView.addView(loadLyt, ViewUtils.frameMatchWrap())

        // Ten placeholder rows fill the shimmer overlay.
        for (i in 0..9) {
            val loadRow = RowChatLoader(requireContext())
            loadLyt.addView(loadRow, ViewUtils.linearMatchWrap())
        }

        val fabLp = ViewUtils.coordinatWrapWrap().also {
            it.gravity = Gravity.END or Gravity.BOTTOM
        }
        val de = Theme.dp(16f)
        fabLp.setMargins(de, de, de, de)

        fabLp.behavior = ScrollingFABBehavior(context, null)
        val fab = CustomFab(context)
        // Maps each channel type from the button's menu to a flow: any other value, including
        // "Store", does nothing.
        fab.delegate = object : CustomFab.CreateListener {
            override fun onClick(channelType: String) {
                when (channelType) {
                    "DM" -> {
                        // Single-account picker; its result comes back to onActivityResult as
                        // REQUEST_NEW_DM.
                        SelectContactActivity.getInstance(this@ChatListFragment, SelectContactActivity.Action.SelectAccount, null, null, REQUEST_NEW_DM)
                    }

                    "Group" -> {
                        // Multi-account picker; its result comes back as REQUEST_NEW_GROUP, which
                        // forwards the picked ids to channel creation.
                        SelectContactActivity.getInstance(this@ChatListFragment, SelectContactActivity.Action.SelectAccounts, null, null, REQUEST_NEW_GROUP)
                    }

                    "Store" -> {
                    }

                    "Broadcast" -> {
                        // Broadcasts skip contact picking and go straight to creation, which
                        // reports back as REQUEST_CREATE_CHANNEL.
                        CreateChannelActivity.getInstance(this@ChatListFragment, channelType, null, REQUEST_CREATE_CHANNEL)
                    }

                    else -> {}
                }
            }
        }
        coordinatorLayout.addView(fab, fabLp)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
                val visibleItemCount: Int = if (firstVisibleItem != RecyclerView.NO_POSITION) {
                    abs(lastVisibleItem - firstVisibleItem) + 1
                } else {
                    0
                }

                val totalItemCount: Int = adapter.itemCount
            }
        })

        // Assigned before the list is attached below, so the scroll listener and the data
        // observer, which both read it, find it set.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = ChatListAdapter(this, object : NewOnItemClickListener<ChannelObject> {
            override fun onItemClick(item: ChannelObject, position: Int, name: String?) {
                val activity = requireActivity()
                // Opens the conversation by channelId, the same id that typing actions and read
                // requests use to find a chat.
                val chatFragment = MessageListFragment.getInstance(activity, item.channelId)
                pushFragment(chatFragment)
            }

            override fun onItemInfoClick(item: ChannelObject, position: Int) {
                super.onItemInfoClick(item, position)
            }

            override fun onItemLongClick(channel: ChannelObject, position: Int) {
                // The sheet returns the tapped index, and the when branches below match it against
                // this order: 0 read, 1 pin, 2 notifications, 3 clear history, 4 delete. The list
                // always has five entries, so adding or reordering entries means changing those
                // branches too.
                val items: ArrayList<SelectMenuItem> = arrayListOf()
                items.add(SelectMenuItem(getString(R.string.mark_as_read), R.drawable.ic_status_delivered))
                if (channel.isPinned) {
                    items.add(SelectMenuItem(getString(R.string.unpin), R.drawable.ic_unpin))
                } else {
                    items.add(SelectMenuItem(getString(R.string.pin), R.drawable.ic_pin))
                }

                if (channel.isNotifyEnabled) {
                    items.add(SelectMenuItem(String.format("%s %s", getString(R.string.disable), getString(R.string.notification).lowercase()), R.drawable.ic_volume_off_black_24dp))
                } else {
                    items.add(SelectMenuItem(String.format("%s %s", getString(R.string.enable), getString(R.string.notification).lowercase()), R.drawable.ic_volume_up_black_24dp))
                }
                items.add(SelectMenuItem(getString(R.string.delete_chat_his), R.drawable.ic_clear_all_black_24dp))
                items.add(SelectMenuItem(getString(R.string.delete), R.drawable.ic_delete_black_24dp))

                // A direct message takes the owner's display name, or the "user" string when that
                // name is empty; the title is null when there is no owner. A group with a blank
                // title gets "channel" or "group" by its broadcast flag.
                val title = if (channel.isDirectMessage) {
                    channel.owner?.let {
                        if (it.displayName.isNullOrEmpty()) getString(R.string.user) else it.displayName
                    }
                } else if (channel.isSavedMessage) {
                    getString(R.string.saved_messages)
                } else if (TextUtils.isEmpty(channel.title)) {
                    if (channel.isBroadcast) {
                        getResources().getString(R.string.channel)
                    } else {
                        getResources().getString(R.string.group)
                    }
                } else {
                    channel.title
                }
                SelectMenuSheet(requireActivity(), title, items).showDialog { position ->
                    if (activity != null) {
                        when (position) {
                            0 -> {
                                // Needs a connected core and a channelId; rows without a channelId
                                // do nothing here.
                                if (ChatUiUtils.isCoreConnected(requireActivity())) {
                                    channel.channelId?.let { channelId -> getChatKit(NCPCore.getInstance()).channel.readAllMessages(channelId) }
                                }
                            }

                            1 -> {
                                // Sends the opposite of the current flag, keyed by the local id
                                // rather than channelId.
                                getChatKit(NCPCore.getInstance()).channel.requestPinChannel(channel.id, !channel.isPinned)
                            }

                            2 -> {
                                // The notification entry opens the snooze dialog instead of
                                // flipping the setting directly.
                                SnoozeUtils.getInstance(requireActivity()).showDialog(channel, null)
                            }

                            3 -> {
                                if (ChatUiUtils.isCoreConnected(requireActivity())) {
                                    channel.channelId?.let { channelId -> clearChannel(channelId) }
                                }
                            }

                            4 -> {
                                // A row with no channelId is removed locally by its id alone, with
                                // no connection check; otherwise the channel is left on the
                                // server.
                                if (channel.channelId.isNullOrEmpty()) {
                                    getChatKit(NCPCore.getInstance()).channel.deleteChannelLocal(arrayOf(channel.id))
                                } else {
                                    if (ChatUiUtils.isCoreConnected(requireActivity())) {
                                        // Leaves every chat picked by multi-select plus this one,
                                        // without duplicates: with deletingChats [a, b] and this
                                        // chat b, it sends [a, b].
                                        getChatKit(NCPCore.getInstance()).channel.leaveChannels(ArrayList((deletingChats + channel.id).distinct()))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onItemsSelected(selected: List<String>?, newItem: ChannelObject, select: Boolean) {
                selected?.let {
                    // Replaces the selection with a copy of the adapter's current set, which the
                    // delete entry above then uses.
                    deletingChats = ArrayList(it)
                    if (deletingChats.size != 0) {
                        // With three chats picked the subtitle reads "<selected chats>: 3"; an
                        // empty selection leaves the subtitle as it was.
                        toolbar.subtitle = String.format(Locale.getDefault(), "%s: %d", getString(R.string.selected_chats), deletingChats.size)
                    }
                }
            }
        }, ChatListSlidingData(viewModel))

        // Keeps a user who is at the top of the list at the top when rows change or arrive there.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                // With the first fully visible row at 0 and a row inserted at 0, the list scrolls
                // to 0 so the new row shows; if the user has scrolled down, the first fully
                // visible row is not 0 and the position is left alone.
                if (positionStart == 0 && (positionStart == layoutManager.findFirstCompletelyVisibleItemPosition())) {
                    layoutManager.scrollToPosition(0)
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                if (positionStart == 0 && (positionStart == layoutManager.findFirstCompletelyVisibleItemPosition())) {
                    layoutManager.scrollToPosition(0)
                }
            }
        })

        // Drives the shimmer from the refresh state: it shows during a refresh load and is hidden
        // once that load ends.
        adapter.slidingData.addListener {
            val isLoading = it.refresh is SlidingData.LoadState.Loading
            if (isLoading) {
                loaderView.visibility = View.VISIBLE
                loaderView.startShimmer()
            } else {
                // With no rows yet the shimmer stays 10 seconds before the empty state is judged;
                // hideShimmer checks emptiness when it runs, so rows that arrive within that
                // window hide the empty layout.
                val delay: Long = if (adapter.currentList.isEmpty()) 10000 else 0
                hideShimmer(delay)
            }
            val refresh = it.refresh
            val append = it.append
            val prepend = it.prepend
            // Logs all three load states on every change, for debugging.
            Log.d(TAG, "refresh: $refresh, append: $append, prepend: $prepend")
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Typing and other channel actions arrive as an account with params; showAction draws them
        // only on rows that are on screen.
        viewModel.channelAction.observe(viewLifecycleOwner) {
            showAction(it)
        }
        val delegate = object : ChatListViewModel.Delegate {
            // The list last handed to the adapter, until the adapter shows it.
            private var submitted: List<ChannelObject>? = null

            // While hidden, the newest parked list wins, then a pending submission, then what the
            // adapter shows; for example, with lastUpdate L and submitted S while hidden, readers
            // get L. Assigning to this property goes through show with no callback.
            override var currentList: List<ChannelObject>
                get() = if (viewHidden) lastUpdate ?: submitted ?: adapter.currentList else submitted ?: adapter.currentList
                set(list) = show(list, null)

            /** Hands the list on; then runs once the adapter shows it (at once while hidden). */
            fun show(list: List<ChannelObject>, then: Runnable?) {
                // While hidden the adapter is not touched, and the callback runs at once so the
                // sliding data is not left waiting for a commit.
                if (viewHidden) {
                    lastUpdate = list
                    then?.run()
                } else {
                    submitted = list
                    // The adapter diffs in the background, so a later show may replace submitted
                    // before this commit arrives. The identity check clears it only if it is still
                    // this list: after show(A) then show(B), A's commit leaves submitted as B.
                    adapter.submitList(list) {
                        if (submitted === list) submitted = null
                        then?.run()
                    }
                    val delay: Long = if (list.isEmpty()) 10000 else 0
                    // An empty list gets the same 10 second delay as in the load-state listener
                    // before the empty state is judged.
                    hideShimmer(delay)
                }
            }
        }
        // Handing the delegate over lets the view model read and replace the list through the same
        // path the page listener uses.
        viewModel.setDelegate(delegate)
        // A page was loaded for the list as it stood when asked for: chats that came in while it
        // loaded stay, with the account and last message they loaded meanwhile. Copies take these,
        // since a row the adapter shows changed in place would diff as unchanged and keep its old text.
        adapter.slidingData.listener = object : SlidingDataListener<ChannelObject> {
            override fun setCurrentList(list: List<ChannelObject>, commitCallback: Runnable) {
                // Uses the delegate rather than the adapter, so a parked or still-diffing list
                // counts as what is shown.
                val shown = delegate.currentList
                // Each page item is copied before fields are filled in, so the loaded objects
                // themselves are never changed.
                val page = list.map { it.copy() }.map { ch ->
                    shown.firstOrNull { it.id == ch.id }?.let { old ->
                        if (ch.owner?.displayName == null) ch.owner = old.owner ?: ch.owner
                        // The last message is kept only when both sides point to the same message
                        // id, so a newer message id on the page is never paired with the old text.
                        if (ch.lastMessage == null && ch.lastMessageId == old.lastMessageId) ch.lastMessage = old.lastMessage
                    }
                    ch
                }
                // Rows shown but missing from the page stay first, followed by the page in its
                // order: with shown [A, B] and page [B', C], the result is [A, B', C]. The commit
                // callback is passed on so the sliding data learns when the adapter shows it.
                delegate.show(shown.filter { s -> list.none { it.id == s.id } } + page, commitCallback)
            }
        }
        // Called last, after the listeners and delegate are in place, so anything the sliding data
        // delivers from this call goes through the merge above.
        adapter.slidingData.getItem(emptyList(), -1)
        return coordinatorLayout
    }
    /**
     * Posts to the main looper, so it can be called from any thread. The empty check uses the
     * adapter's list at the moment the post runs, not when it was scheduled. The animation only
     * plays while the empty layout is visible.
     */
    private fun hideShimmer(delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed({
            loaderView.visibility = View.GONE
            loaderView.stopShimmer()
            val isEmpty = adapter.currentList.isEmpty()
            if (isEmpty) {
                lottieImg.playAnimation()
            } else {
                lottieImg.pauseAnimation()
            }
            emptyLyt.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }, delay)
    }

    /**
     * Chat ids picked by multi-select, replaced on each selection change and included when a chat
     * is deleted.
     */
    private var deletingChats = ArrayList<String>()

    /**
     * The LiveData from the view model reports loading, then success or error. LOADING shows the
     * progress dialog; SUCCESS and ERROR dismiss it.
     */
    private fun clearChannel(channelId: String) {
        viewModel.clearChannel(channelId).observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    progressDialog.dismiss()
                    // A successful call whose data is false still counts as a failed clear and
                    // shows the retry error.
                    if (it.data == false) {
                        val error = getString(R.string.request_error_repeat)
                        ViewUtils.showErrorDialog(requireActivity(), null, error, false)
                    }
                }

                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                    val error = getString(R.string.request_error_repeat)
                    ViewUtils.showErrorDialog(requireActivity(), null, error, false)
                }

                Resource.Status.LOADING -> {
                    progressDialog.show()
                }
                else -> {}
            }
        }
    }

    /**
     * Finds the channel by channelId in the shown list. Only a row that is laid out and still
     * bound gets the typing display; an off-screen or missing chat is ignored.
     */
    private fun showAction(action: Pair<AccountObject, ChannelActionNotify.Params>) {
        val currentList = adapter.currentList
        val index = currentList.indexOfFirst { it.channelId == action.second.id }
        if (index >= 0) {
            val channel = currentList[index]
            val holder = recyclerView.findViewHolderForLayoutPosition(index) as? ChatListAdapter.ViewHolder
            if (null != holder && holder.bindingAdapterPosition >= 0) {
                val view = holder.view
                view.showTyping(channel, action)
            }
        }
    }

    private fun resetAction(channelId: String) {
        AppUIController.runOnUIThread({
            val currentList = adapter.currentList
            val index = currentList.indexOfFirst { it.channelId == channelId }
            if (index >= 0) {
                val channel = currentList[index]
                val holder = recyclerView.findViewHolderForLayoutPosition(index) as? ChatListAdapter.ViewHolder
                if (null != holder && holder.bindingAdapterPosition >= 0) {
                    holder.bind(channel, index)
                }
            }
        }, 2500)
    }

    /**
     * Set before super so that lists arriving during the pause are parked.
     */
    override fun onPause() {
        viewHidden = true
        super.onPause()
    }

    /**
     * Cleared before checkLastUpdate so that the parked list is applied rather than parked again.
     */
    override fun onResume() {
        viewHidden = false
        super.onResume()
        checkLastUpdate()
    }

    /**
     * Hiding and showing the fragment without a pause goes through here; showing it applies any
     * parked list.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        viewHidden = hidden
        checkLastUpdate()
    }
    /**
     * Applies a parked list at once, stopping the shimmer without the delay that hideShimmer uses.
     * Called from the lifecycle methods on the main thread, runOnUiThread runs its block right
     * away, so the block reads lastUpdate before it is cleared. Clearing it stops the same list
     * being submitted again on the next resume.
     */
    private fun checkLastUpdate() {
        if (!viewHidden && null != lastUpdate) {
            adapter.submitList(lastUpdate)
            loaderView.visibility = View.GONE
            loaderView.stopShimmer()
            requireActivity().runOnUiThread {
                val isEmpty = lastUpdate?.isEmpty() == true
                emptyLyt.visibility = if (isEmpty) View.VISIBLE else View.GONE
            }
            lastUpdate = null
        }
    }

    /**
     * Only OK results with data are handled; the request codes tie each result to the flow that
     * started it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_NEW_DM -> {
                    val accountIds = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
                    val countryAndPhone = data.getStringExtra(SelectContactActivity.RESULT_EXTRA_NUMBER)
                    if (ChatUiUtils.isCoreConnected(requireActivity())) {
                        progressDialog.show()
                        // With no picked account but a phone number, the chat is created by E.164
                        // number and its country code; otherwise it is created with the first
                        // picked account id.
                        if (accountIds?.firstOrNull() == null && countryAndPhone != null) {
                            viewModel.bag.add(
                                getChatKit(NCPCore.getInstance()).channel.createDirectMessage(
                                    countryAndPhone.e164Number(), PhoneNumUtils.getCountryCodeOrDefault(countryAndPhone)
                                )
                                    .subscribe({ channelObject: ChannelObject ->
                                        if (requireActivity().isFinishing || requireActivity().isDestroyed) {
                                            // If the activity is finishing or destroyed, the
                                            // callback returns without touching the dialog or
                                            // pushing a fragment.
                                            return@subscribe
                                        }
                                        progressDialog.dismiss()
                                        val activity = requireActivity()
                                        pushFragment(MessageListFragment.getInstance(activity, channelObject.channelId))
                                    }) { throwable: Throwable? ->
                                        if (requireActivity().isFinishing || requireActivity().isDestroyed) {
                                            return@subscribe
                                        }
                                        progressDialog.dismiss()
                                        val error = getString(R.string.error_create_chat)
                                        ViewUtils.showErrorDialog(requireActivity(), null, error, false)
                                    })
                        } else {
                            // An empty or missing id list subscribes to nothing here.
                            accountIds?.firstOrNull()?.let {
                                // Subscriptions go into the view model's bag, which holds them
                                // beyond this call.
                                viewModel.bag.add(
                                    getChatKit(NCPCore.getInstance()).channel.createDirectMessage(it)
                                        .subscribe({ channelObject: ChannelObject ->
                                            if (requireActivity().isFinishing || requireActivity().isDestroyed) {
                                                return@subscribe
                                            }
                                            progressDialog.dismiss()
                                            val activity = requireActivity()
                                            pushFragment(MessageListFragment.getInstance(activity, channelObject.channelId))
                                        }) { throwable: Throwable? ->
                                            if (requireActivity().isFinishing || requireActivity().isDestroyed) {
                                                return@subscribe
                                            }
                                            progressDialog.dismiss()
                                            val error = getString(R.string.error_create_chat)
                                            ViewUtils.showErrorDialog(requireActivity(), null, error, false)
                                        }
                                )
                            }
                        }
                    }
                }
                REQUEST_NEW_GROUP -> {
                    val accountIds = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
                    // Passes the picked ids on to group creation, whose result comes back as
                    // REQUEST_CREATE_CHANNEL and opens the new chat.
                    CreateChannelActivity.getInstance(this, "Group", accountIds, REQUEST_CREATE_CHANNEL)
                }
                REQUEST_CREATE_CHANNEL -> {
                    // A missing channel id opens nothing.
                    val channelId = data.getStringExtra("CHANNEL_ID")
                    channelId?.let {
                        val activity = requireActivity()
                        pushFragment(MessageListFragment.getInstance(activity, channelId))
                    }
                }
            }
        }
    }
    /**
     * The request codes are distinct so that onActivityResult can tell the three flows apart.
     */
    companion object {
        const val TAG = "ChatListFragment"
        const val REQUEST_NEW_DM = 555
        const val REQUEST_NEW_GROUP = 666
        const val REQUEST_CREATE_CHANNEL = 777
    }
}
