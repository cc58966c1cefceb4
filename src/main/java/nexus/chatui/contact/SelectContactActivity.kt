/*
 * Builds a contact or chat picker entirely in code: a search toolbar, a hidden SMS-number row, a
 * horizontal strip of most-used accounts, tabs, and a list with a fast scroller, a progress
 * spinner and an empty-state text. The launch action read from the intent picks the contact list
 * type, decides whether a chats tab and a ShareChatsViewModel exist, and shows check marks only
 * for multi-select. Typed text is debounced into search, which either reloads the full list
 * through loadContacts or loadChats, or runs a background query and hands the results back on the
 * main thread. setUpRecyclerView swaps adapter and layout manager when the list changes, and
 * chatsShowed records which list is active. A pick ends in sendResult or a channel-id result, and
 * each of these sets RESULT_OK and finishes.
 */
package nexus.chatui.contact

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.recycler.StickyLetterDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.RadialProgressView
import nexus.appui.utils.RecyclerViewFastScroller
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.adapters.SimpleChatAdapter
import nexus.chatui.adapters.interfaces.EmptyViewListener
import nexus.chatui.adapters.interfaces.NewOnItemClickListener
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.PhoneNumUtils
import nexus.chatui.widgets.SearchToolBar
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.rows.RowPopularAccount
import nexus.contact.ContactController
import nexus.core.NCPCore
import nexus.core.controllers.getAccount

/**
 * Callers start it through getInstance with startActivityForResult; the back, done and chat-click
 * paths each set a result code before calling finish.
 */
class SelectContactActivity : BaseActivity() {

    private lateinit var toolbar: SearchToolBar
    /**
     * Internal rather than private, so other classes in the same module can reach these views.
     */
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var fastScroller: RecyclerViewFastScroller
    internal lateinit var progressBar: RadialProgressView
    internal lateinit var emptyTv: TextView
    internal lateinit var mostUsedLyt: LinearLayout
    private lateinit var channelNumberTv: TextView

    private lateinit var contactModel: ContactListViewModel
    /**
     * Created only for the Share action and null otherwise, so every chatModel call below is
     * null-safe and does nothing outside Share.
     */
    private var chatModel: ShareChatsViewModel? = null
    var contactsAdapter: SelectContactsRecyclerAdapter? = null
    var chatsAdapter: SimpleChatAdapter? = null
    /**
     * Replaced wholesale by setSelectedAccounts rather than edited in place; the done button
     * ignores taps while it is empty.
     */
    var selectedAccountIds: ArrayList<String> = ArrayList()
    /**
     * Keeps loadContacts from attaching another observer while a load is pending; cleared when
     * contacts arrive or when loadChats switches away.
     */
    private var contactsLoading: Boolean = false
    /**
     * The last query that changed the list; the SMS row's click handler also reads it as the
     * number to create a channel for.
     */
    private var lastSearch: String = ""
    private var searchJob: Job? = null
    /**
     * Ids of accounts already present: they are shown pre-checked and disabled in the most-used
     * strip and are handed to the contacts adapter. It stays null unless the intent extra or
     * loadExistAccounts fills it.
     */
    var existAccountIds: ArrayList<String>? = null
    private var chatsShowed: Boolean = false
    /**
     * Set from the action in onCreate and reused when an emptied search reloads the contacts list.
     */
    private var listType: ContactListViewModel.ListType = ContactListViewModel.ListType.REGISTERED_CONTACTS

    override fun onCreate(savedInstanceState: Bundle?) {
        haveActionBar = false
        super.onCreate(savedInstanceState)

        // Defaults to SelectAccount. An unknown name makes valueOf throw, and a missing extra
        // requests finish() while setup below still runs with the default.
        var action = Action.SelectAccount
        intent.getStringExtra(EXTRA_ACTION)?.let {
            action = Action.valueOf(it)
        } ?: run { finish() }
        contactModel = ViewModelProvider(this).get(ContactListViewModel::class.java)
        if (action == Action.Share) {
            chatModel = ViewModelProvider(this).get(ShareChatsViewModel::class.java)
        }
        val rootView = FrameLayout(this)
        setContentView(rootView, ViewUtils.frameMatchMatch())
        rootView.setBackgroundColor(theme.getColor("key_whiteBackground"))
        val headersLyt = LinearLayout(this)
        rootView.addView(headersLyt, ViewUtils.frameMatchWrap())
        headersLyt.orientation = LinearLayout.VERTICAL
        // Animates header children such as the SMS row, the most-used strip and the tabs as they
        // change visibility.
        headersLyt.layoutTransition = LayoutTransition()
        val p10 = Theme.dp(10f)

        toolbar = SearchToolBar(this, action == Action.SelectAccounts)
        headersLyt.addView(
            toolbar, ViewUtils.linearParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.getToolbarHeight(this), 0.0f
            )
        )
        toolbar.setTitle(getString(R.string.select_contacts))
        toolbar.searchView.apply { }

        toolbar.setOnBackListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // A null account id makes sendResult return every selected id.
        toolbar.doneBtn.setDebounceClickListener {
            if (selectedAccountIds.size > 0) {
                val result = Intent()
                sendResult(result, null)
            }
        }

        // Search input is debounced before the list is filtered
        val searchObservable = Observable.create { subscriber: ObservableEmitter<String> ->
            toolbar.searchView.addTextChangedListener(SearchTextWatcher(subscriber, this))
        } as Observable<String>

        // A burst of keystrokes yields only the text left after 100 ms of quiet, and
        // distinctUntilChanged drops repeats such as typing a character and deleting it again.
        // Results are observed on the main thread because search touches views.
        searchObservable.debounce(100, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text -> search(text) }

        channelNumberTv = TextView(this)
        headersLyt.addView(channelNumberTv, ViewUtils.linearMatchWrap())
        channelNumberTv.setTextColor(theme.getColor("key_primaryColor"))
        channelNumberTv.setBackgroundResource(ViewUtils.selectableResId(this))
        channelNumberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        channelNumberTv.isSingleLine = true
        channelNumberTv.ellipsize = TextUtils.TruncateAt.END
        channelNumberTv.setPadding(Theme.dp(20f), Theme.dp(7f), Theme.dp(20f), Theme.dp(8f))
        channelNumberTv.elevation = Theme.dp(5f).toFloat()

        // Stays hidden until search sees a query that looks like a valid phone number.
        channelNumberTv.visibility = View.GONE
        channelNumberTv.setDebounceClickListener {
            createChannel(lastSearch)
        }

        val usedScroll = HorizontalScrollView(this)
        usedScroll.isFillViewport = true
        usedScroll.scrollBarSize = 5
        headersLyt.addView(usedScroll, ViewUtils.linearMatchWrap())
        mostUsedLyt = LinearLayout(this)
        mostUsedLyt.setPadding(Theme.dp(12f), Theme.dp(10f), Theme.dp(12f), Theme.dp(8f))
        mostUsedLyt.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_trans))
        mostUsedLyt.visibility = View.GONE
        usedScroll.addView(mostUsedLyt, ViewUtils.frameMatchWrap())
        mostUsedLyt.orientation = LinearLayout.HORIZONTAL

        val tabLayout = TabLayout(this)
        headersLyt.addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(42f))
        tabLayout.setBackgroundColor(theme.getColor("key_selectContactPanel"))
        tabLayout.setSelectedTabIndicatorColor(theme.getColor("key_greyColor"))
        // With a zero-height indicator, the selected tab is marked only by the second colour
        // passed to setTabTextColors.
        tabLayout.setSelectedTabIndicatorHeight(0)
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
        // Tabs are made visible only for the Share action.
        tabLayout.visibility = View.GONE
        tabLayout.setTabTextColors(theme.getColor("key_textContentColor"), theme.getColor("key_primaryColor"))

        val recyclerLyt = FrameLayout(this)
        headersLyt.addView(recyclerLyt, ViewUtils.linearMatchMatch())
        recyclerView = RecyclerView(this)
        recyclerLyt.addView(recyclerView, ViewUtils.frameMatchMatch())
        recyclerView.isDrawingCacheEnabled = false
        recyclerView.isVerticalScrollBarEnabled = false
        recyclerView.setDrawingCacheBackgroundColor(0)
        // loadContacts later removes every decoration, this one included, before it adds its
        // sticky-letter decoration.
        recyclerView.addItemDecoration(SpaceItemDecoration(Theme.dp(50f)))


        fastScroller = RecyclerViewFastScroller(this)
        val p = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.END
        )
        p.setMargins(0, p10, Theme.dp(8f), p10)
        recyclerLyt.addView(fastScroller, p)
        fastScroller.setRecyclerView(recyclerView)
        fastScroller.setViewsToUse(
            R.layout.recycler_view_fast_scroller,
            R.id.fastscroller_bubble, R.id.fastscroller_handle
        )
        fastScroller.visibility = View.VISIBLE

        progressBar = RadialProgressView(this)
        rootView.addView(progressBar, ViewUtils.frameWrapWrap())
        progressBar.setSize(Theme.dp(40f))
        progressBar.visibility = View.GONE

        // Its text is switched between the no-contacts and no-chats strings by setUpRecyclerView.
        emptyTv = ChatTextView(this)
        rootView.addView(emptyTv, ViewUtils.frameMatchWrap(Gravity.CENTER))
        emptyTv.setPadding(Theme.dp(20f), 0, Theme.dp(20f), Theme.dp(50f))
        emptyTv.setText(R.string.dont_have_contacts)
        emptyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        emptyTv.gravity = Gravity.CENTER
        emptyTv.setTextColor(theme.getColor("key_greyColor"))
        emptyTv.visibility = View.GONE

        val existChannelId = intent.getStringExtra(EXTRA_EXIST_LOCAL_CHANNEL_ID)
        if (existChannelId != null) {
            // Runs off the main thread in a scope that is not tied to the activity lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                loadExistAccounts(existChannelId)
            }
        }
        // The intent ids are appended, so they merge with anything already in the list rather than
        // replacing it.
        intent.getStringArrayListExtra(EXTRA_EXIST_ACCOUNT_IDS)?.let {
            if (existAccountIds == null) existAccountIds = ArrayList()
            existAccountIds?.addAll(it)
        }
        // For Share, the Chats tab is added here first, so it sits at position 0 and the Contacts
        // tab added below lands at position 1.
        listType = when (action) {
            Action.SelectAccounts -> ContactListViewModel.ListType.REGISTERED_CONTACTS_MULTISELECT
            Action.SelectNumber -> ContactListViewModel.ListType.ALL_CONTACTS
            Action.Share -> {
                tabLayout.visibility = View.VISIBLE
                tabLayout.setTabMode(TabLayout.MODE_FIXED)
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_chats)))
                ContactListViewModel.ListType.REGISTERED_CONTACTS
            }
            Action.SelectAccount -> ContactListViewModel.ListType.REGISTERED_CONTACTS
        }
        // The Contacts tab is always added, but only Share makes the tab row visible.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_contacts)))
        // Share opens on the chats list and every other action opens on contacts.
        setUpRecyclerView(listType, action == Action.Share)
        // The most-used strip is skipped for SelectNumber, which lists all contacts rather than
        // registered accounts.
        if (action != Action.SelectNumber) {
            val mostUsed = contactModel.mostUsedAccounts
            mostUsed.observe(this) { accounts ->
                mostUsedLyt.removeAllViews()
                mostUsedLyt.visibility = if (accounts.isEmpty()) View.GONE else View.VISIBLE
                for (account in accounts) {
                    val rowPopularAccount = RowPopularAccount(this)
                    rowPopularAccount.showData(account)
                    // An account already present is disabled and pre-checked; its check box is
                    // visible only for SelectAccounts.
                    val isExist = existAccountIds?.find { it == account.accountId} != null
                    rowPopularAccount.isEnabled = !isExist
                    rowPopularAccount.check.setChecked(isExist, false)
                    rowPopularAccount.check.visibility =
                        if (action == Action.SelectAccounts) View.VISIBLE else View.GONE
                    val popularLp = ViewUtils.linearParams(Theme.dp(50f), ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
                    popularLp.setMargins(Theme.dp(8f), 0, Theme.dp(8f), 0)
                    mostUsedLyt.addView(rowPopularAccount, popularLp)
                    rowPopularAccount.setDebounceClickListener(AccountClickHandler(isExist, action, this, account, rowPopularAccount))
                }
            }
            // Called after the observer is attached, so the loaded list reaches the strip.
            contactModel.loadMostUsed()
        }

        // The listener is added after the tabs, so selecting the first tab automatically does not
        // fire it; the first list comes from the setUpRecyclerView call above.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 is Chats only under Share, which is the only action that shows the
                // tabs.
                if (tab.position == 0) {
                    setUpRecyclerView(ContactListViewModel.ListType.REGISTERED_CONTACTS, true)
                } else {
                    setUpRecyclerView(ContactListViewModel.ListType.REGISTERED_CONTACTS, false)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * The chat observer is removed first so chat updates stop replacing the contacts list. If a
     * load is already pending, nothing happens; otherwise an observer is attached and setListType
     * starts the load.
     */
    private fun loadContacts(listType: ContactListViewModel.ListType) {
        chatModel?.channels?.removeObservers(this)
        if (!contactsLoading) {
            contactModel.contacts.observe(this) { contacts ->
                progressBar.visibility = View.GONE
                contactsLoading = false
                // Data that arrives after the activity starts finishing is ignored.
                if (isFinishing || isDestroyed)
                    return@observe
                // The first component is cast without a check and mapped to SelectItems with no
                // account part; the third component goes to the sticky-letter decoration.
                val syncContacts = (contacts.first as List<ContactController.ContactSection.ContactSectionItem>)
                    .map { SelectItem(it.contact, null, it.selectedAccountId) }
                contactsAdapter?.updateContacts(syncContacts)
                // Every decoration is removed so that repeated loads leave exactly one
                // StickyLetterDecoration.
                while (recyclerView.itemDecorationCount > 0) {
                    recyclerView.removeItemDecorationAt(0)
                }
                recyclerView.addItemDecoration(
                    StickyLetterDecoration(
                        this,
                        theme.getColor("key_primaryColor"),
                        34f,
                        Typeface.create(Theme.font, Typeface.BOLD),
                        contacts.third
                    )
                )
            }

            contactsLoading = true
            progressBar.visibility = View.VISIBLE
            contactModel.setListType(listType)
        }
    }

    /**
     * The contacts observer is removed and contactsLoading is cleared, so a later loadContacts can
     * attach again. Null channel lists are skipped, and showChats runs in lifecycleScope so it
     * stops with the activity.
     */
    private fun loadChats() {
        contactModel.contacts.removeObservers(this)
        contactsLoading = false
        progressBar.visibility = View.VISIBLE
        chatModel?.channels?.observe(this@SelectContactActivity) {
            if (it != null) {
                lifecycleScope.launch {
                    showChats(it)
                }
            }
        }
        chatModel?.loadChannels()
    }

    /**
     * The number row is re-evaluated even for a repeated query. For example, "12345" fails the
     * length test, while "123456" or "+12345" goes on to PhoneNumUtils.isValidNumber.
     */
    private fun search(query: String) {
        if (query.length > 5 && (query.startsWith("+") || TextUtils.isDigitsOnly(query)) && PhoneNumUtils.isValidNumber(
                query
            )
        ) {
            channelNumberTv.text = getString(R.string.sms_to) + ": " + query
            channelNumberTv.visibility = View.VISIBLE
        } else {
            channelNumberTv.visibility = View.GONE
        }
        // A repeated query only refreshes the number row and leaves the list alone.
        if (query == lastSearch) {
            return
        }
        lastSearch = query
        // A previous query still in flight is cancelled. Its withContext(Main) call checks for
        // cancellation, so stale results are not applied once cancellation is seen.
        searchJob?.cancel()
        // A whitespace-only query counts as empty and restores the full list for the active tab;
        // lastSearch keeps the untrimmed text.
        if (query.trim().isEmpty()) {
            if (chatsShowed) loadChats() else loadContacts(listType)
        } else {
            progressBar.visibility = View.VISIBLE
            searchJob = CoroutineScope(Dispatchers.IO).launch {
                if (chatsShowed) {
                    chatModel?.let {
                        val res = it.search(query)
                        withContext(Dispatchers.Main) {
                            showSearchResults(res)
                        }
                    }
                    return@launch
                }
                // Matching contacts come first, then local accounts found without contact data,
                // each wrapped as a SelectItem with a null contact.
                val res = contactModel.search(query)
                val controller = getAccount(NCPCore.getInstance())
                val network = controller.searchLocalAccounts(query, withContact = false)
                val list = res.map { SelectItem(it.contact, null, it.selectedAccountId) }
                    .toMutableList()
                network.forEach {
                    list.add(SelectItem(null, it, null))
                }
                withContext(Dispatchers.Main) {
                    SearchContactsUpdate(this@SelectContactActivity, list).update()
                }
            }
        }
    }

    /**
     * Both adapters are built once and reused. The contacts adapter keeps the list type and
     * listeners from its first creation, so a later call with another listType only refreshes
     * existAccountIds and reloads.
     */
    private fun setUpRecyclerView(listType: ContactListViewModel.ListType, useChats: Boolean) {
        chatsShowed = useChats
        if (useChats) {
            if (chatsAdapter == null) {
                chatsAdapter = SimpleChatAdapter(this, object : NewOnItemClickListener<ChannelObject> {
                    // Picking a chat returns its channel id as the result and closes the picker.
                    override fun onItemClick(channel: ChannelObject, position: Int, type: String?) {
                        val result = Intent()
                        result.putExtra(RESULT_EXTRA_CHANNEL_ID, channel.channelId)
                        setResult(RESULT_OK, result)
                        finish()
                    }
                })
            }
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = chatsAdapter
            emptyTv.setText(R.string.dont_have_chats)
            fastScroller.visibility = View.GONE
            loadChats()
        } else {

            // Built on every call, but it only takes effect when the contacts adapter is created
            // below.
            val clickListener = ContactItemClickListener(listType, this)

            val emptyViewListener: EmptyViewListener = object : EmptyViewListener {
                override fun showEmptyView() {
                    emptyTv.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }

                override fun hideEmptyView() {
                    emptyTv.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }
            if (contactsAdapter == null) {
                contactsAdapter = SelectContactsRecyclerAdapter(this, listType, emptyViewListener, clickListener)
            }
            // Reassigned on each switch so the adapter sees ids that were added after it was
            // created.
            contactsAdapter?.existAccountIds = existAccountIds
            recyclerView.adapter = contactsAdapter
            emptyTv.setText(R.string.dont_have_contacts)
            // A fresh layout manager on every switch starts the list from the top.
            recyclerView.layoutManager = ContactLayoutManager(this)
            loadContacts(listType)
        }
    }

    /**
     * The caller's list is kept as given, not copied. Three ids show "Selected: 3", and an empty
     * list clears the subtitle.
     */
    fun setSelectedAccounts(selected: ArrayList<String>) {
        selectedAccountIds = selected
        toolbar.setSubTitle(if (selected.size > 0) resources.getString(R.string.selected) + ": " + selected.size else null)
    }

    private fun createChannel(number: String) {
        // Nothing happens while the core is disconnected; otherwise the progress dialog is shown
        // before the background work starts.
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            CoroutineScope(Dispatchers.IO).launch {
                createChannelByNumber(number)
            }
        }
    }

    /**
     * A given id wins over the selection. sendResult(intent, "a") returns ["a"], while a null id
     * with selection ["b", "c"] returns both. The result is always a list, even for one id.
     */
    fun sendResult(result: Intent, accountId: String?) {
        val accountIds = ArrayList<String>()
        accountId?.let { accountIds.add(it) } ?: run {
            accountIds.addAll(selectedAccountIds)
        }
        result.putExtra(RESULT_EXTRA_ACCOUNT_IDS, accountIds)
        setResult(RESULT_OK, result)
        finish()
    }

    enum class Action {
        Share, SelectNumber, SelectAccount, SelectAccounts
    }

    /**
     * Some key strings differ from their constant names, so callers must read and write extras
     * through these constants rather than literals.
     */
    companion object {
        @JvmField
        val RESULT_EXTRA_NUMBER = "RESULT_EXTRA_NUMBER"
        @JvmField
        val RESULT_EXTRA_FULL_NAME = "RESULT_EXTRA_FULL_NAME"
        @JvmField
        val RESULT_EXTRA_CHANNEL_ID = "RESULT_EXTRA_LOCAL_CHANNEL_ID"
        const val RESULT_EXTRA_ACCOUNT_IDS = "RESULT_EXTRA_ACCOUNT_IDS"
        const val EXTRA_EXIST_ACCOUNT_IDS = "EXTRA_EXIST_ACCOUNT_IDS"
        private const val EXTRA_ACTION = "EXTRA_ACTION"
        const val EXTRA_EXIST_LOCAL_CHANNEL_ID = "EXTRA_EXIST_CHANNEL_ID"
        private val TAG = SelectContactActivity::class.java.simpleName

        /**
         * Returns nothing; it launches the picker, and requestId comes back with the result in the
         * caller's onActivityResult. Null ids and null id lists are put into the intent as they
         * are.
         */
        @JvmStatic
        fun getInstance(
            context: Activity,
            action: Action,
            existLocalChannelId: String?,
            existAccountIds: ArrayList<String>?,
            requestId: Int
        ) {
            val intent = Intent(context, SelectContactActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action.name)
            intent.putExtra(EXTRA_EXIST_LOCAL_CHANNEL_ID, existLocalChannelId)
            intent.putStringArrayListExtra(EXTRA_EXIST_ACCOUNT_IDS, existAccountIds)
            context.startActivityForResult(intent, requestId)
        }

        /**
         * Same as the Activity variant, but the fragment starts the picker, so the result is
         * delivered to the fragment.
         */
        @JvmStatic
        fun getInstance(
            fragment: BaseFragment,
            action: Action,
            existLocalChannelId: String?,
            existAccountIds: ArrayList<String>?,
            requestId: Int
        ) {
            val context = fragment.context
            val intent = Intent(context, SelectContactActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action.name)
            intent.putExtra(EXTRA_EXIST_LOCAL_CHANNEL_ID, existLocalChannelId)
            intent.putStringArrayListExtra(EXTRA_EXIST_ACCOUNT_IDS, existAccountIds)
            fragment.startActivityForResult(intent, requestId)
        }
    }
}
