/*
 * Builds the contacts screen in code: an app bar holding the toolbar and a search field, above a
 * frame that stacks the list, a fast scroller, a sync spinner and an empty-list text. The view
 * model's contacts LiveData and every edit of the search field both lead into showContacts, which
 * shows either the full lettered list or the view model's search result. The adapter's empty-view
 * callbacks switch between the empty text and the fast scroller. A phone-book sync starts when
 * read permission is already held at view creation, or when the permission result grants it, and
 * the view model's syncing flag drives the spinner.
 */
package nexus.chatui.contactlist

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import nexus.appui.Theme
import nexus.appui.recycler.StickyLetterDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.RadialProgressView
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.RecyclerViewFastScroller
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.adapters.interfaces.EmptyViewListener
import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.chatui.contact.SearchNumberActivity
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.contactlist.ContactListViewModel.ListType
import nexus.chatui.utils.ContactUtils
import nexus.chatui.widgets.ClearableEditText
import nexus.contact.ContactController.ContactSection

/**
 * The contacts tab: every contact with section letters and a fast scroller, a search field that
 * filters the list, and an add button that looks a number up. A tap opens the contact's details.
 */
class ContactListFragment : BaseFragment() {
    /**
     * Scoped to this fragment by viewModels(), so it outlives the view; showContacts reads its
     * contacts value and search results.
     */
    private val viewModel: ContactListViewModel by viewModels()
    /**
     * Assigned in onCreateView; showContacts uses it, so it must be set before the observers and
     * the text watcher are registered.
     */
    private lateinit var adapter: ContactsRecyclerAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned before the text watcher and the contacts observer exist, because showContacts reads
     * its text on every call.
     */
    private lateinit var searchView: ClearableEditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val coordinatorLayout = CoordinatorLayout(context)
        coordinatorLayout.setBackgroundColor(theme.getColor("key_whiteBackground"))
        coordinatorLayout.layoutParams = ViewUtils.coordinatMatchMatch()

        val appBarLayout = AppBarLayout(context)
        appBarLayout.setBackgroundColor(theme.getColor("key_actionBar"))
        coordinatorLayout.addView(appBarLayout, ViewUtils.coordinatMatchWrap())

        // toolbar and title are not declared here, so they belong to BaseFragment; the toolbar is
        // created first so that title can be set on it.
        toolbar = MaterialToolbar(context)
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        title = getString(R.string.tab_contacts)
        // This is the only item added to the menu, which is why the click listener below does not
        // check the item id.
        toolbar.menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.add_contact)
            .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_add, context))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Any menu click opens the number search and returns true to mark the click as handled.
        toolbar.setOnMenuItemClickListener {
            startActivity(Intent(context, SearchNumberActivity::class.java))
            true
        }
        appBarLayout.addView(toolbar)

        searchView = ClearableEditText(context)
        searchView.isSingleLine = true
        searchView.hint = getString(R.string.search)
        searchView.setTextColor(theme.getColor("key_actionBarText"))
        searchView.setHintTextColor(theme.getColor("key_greyColor"))
        searchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        searchView.setBackgroundResource(android.R.color.transparent)
        searchView.setPadding(Theme.dp(20f), Theme.dp(8f), Theme.dp(16f), Theme.dp(10f))
        appBarLayout.addView(searchView, ViewUtils.linearMatchWrap())

        val content = FrameLayout(context)
        // ScrollingViewBehavior places the content frame below the app bar inside the coordinator
        // layout and ties it to list scrolling.
        coordinatorLayout.addView(content, ViewUtils.coordinatMatchMatch().also {
            it.behavior = AppBarLayout.ScrollingViewBehavior(context, null)
        })

        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The built-in scrollbar is turned off because the fast scroller added below draws the
        // scroll handle.
        recyclerView.isVerticalScrollBarEnabled = false
        content.addView(recyclerView, ViewUtils.frameMatchMatch())

        val fastScroller = RecyclerViewFastScroller(context)
        content.addView(fastScroller, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END
        ).also { it.setMargins(0, Theme.dp(10f), Theme.dp(8f), Theme.dp(10f)) })
        // The scroller is attached to the list before its layout and its bubble and handle ids are
        // chosen.
        fastScroller.setRecyclerView(recyclerView)
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle)

        val progressBar = RadialProgressView(context)
        progressBar.setSize(Theme.dp(40f))
        progressBar.visibility = View.GONE
        content.addView(progressBar, ViewUtils.frameWrapWrap(Gravity.CENTER))

        val emptyTv = TextView(context)
        emptyTv.setText(R.string.dont_have_contacts)
        emptyTv.typeface = Theme.font_2
        emptyTv.gravity = Gravity.CENTER
        emptyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        emptyTv.setTextColor(theme.getColor("key_greyColor"))
        emptyTv.setPadding(Theme.dp(20f), 0, Theme.dp(20f), Theme.dp(50f))
        emptyTv.visibility = View.GONE
        content.addView(emptyTv, ViewUtils.frameMatchWrap(Gravity.CENTER))

        // Built with ALL_CONTACTS, the same type handed to the view model further down.
        adapter = ContactsRecyclerAdapter(requireActivity(), ListType.ALL_CONTACTS, object : EmptyViewListener {
            override fun showEmptyView() {
                // The empty text and the fast scroller are never shown together: one goes GONE
                // whenever the other becomes VISIBLE.
                emptyTv.visibility = View.VISIBLE
                fastScroller.visibility = View.GONE
            }

            override fun hideEmptyView() {
                emptyTv.visibility = View.GONE
                fastScroller.visibility = View.VISIBLE
            }
        }, object : OnItemClickListener<Any> {
            override fun onItemClick(item: Any, position: Int, type: String?) {
                // Clicked items are expected to be ContactSectionItem; an item of any other type
                // throws ClassCastException at this cast.
                val sectionItem = item as ContactSection.ContactSectionItem
                // The keyboard is hidden before the details screen is pushed, so it does not stay
                // open over it.
                ViewUtils.hideSoftKeyboard(context, searchView)
                pushFragment(ContactDetailsFragment.getInstance(sectionItem.contact.id, sectionItem.selectedAccountId, null, null))
            }
        })
        recyclerView.adapter = adapter

        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit re-runs showContacts, including clearing the field, which brings back the
            // full list with its letters.
            override fun afterTextChanged(s: Editable?) = showContacts()
        })

        // The emitted value is ignored because showContacts reads viewModel.contacts.value itself;
        // observing through viewLifecycleOwner stops updates once the view is destroyed.
        viewModel.contacts.observe(viewLifecycleOwner) { showContacts() }
        viewModel.contactsSyncing.observe(viewLifecycleOwner) {
            progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }
        // Same list type as the adapter above.
        viewModel.setListType(ListType.ALL_CONTACTS)

        // The phone book is read once access is granted; the list reloads when that sync ends.
        if (AppPermissionUtils.checkReadContactPermission(this, CONTACTS_PERMISSION)) {
            ContactUtils.contactsSync(context, false)
        }
        return coordinatorLayout
    }

    /**
     * Shows every contact with its section letters, or, while the search field has text, only the
     * matches without letters.
     */
    private fun showContacts() {
        // Whitespace is trimmed, so a field holding only spaces counts as empty and shows the full
        // list.
        val query = searchView.text?.toString()?.trim().orEmpty()
        // Null until the first load; first holds the list and third the map given to the letter
        // decoration, and both fall back to empty.
        val data = viewModel.contacts.value
        // All decorations are removed on each call, so repeated calls (one per keystroke) never
        // stack letter decorations; at most one is present afterwards.
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        if (query.isEmpty()) {
            adapter.updateContacts(data?.first ?: emptyList())
            // Letters are drawn only for the unfiltered list, using the map from data.third.
            recyclerView.addItemDecoration(
                StickyLetterDecoration(
                    requireContext(), theme.getColor("key_primaryColor"), 34f,
                    Typeface.create(Theme.font, Typeface.BOLD), data?.third ?: emptyMap()
                )
            )
        } else {
            // Search results get no decoration, because all decorations were removed above.
            adapter.updateContacts(viewModel.search(query))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because this request code is used for the contacts
        // permission alone; an empty array, as on a cancelled request, starts no sync.
        if (requestCode == CONTACTS_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ContactUtils.contactsSync(requireContext(), false)
        }
    }

    companion object {
        private const val MENU_ADD = 1
        /**
         * Passed to checkReadContactPermission and matched in onRequestPermissionsResult, so a
         * later grant starts the sync.
         */
        private const val CONTACTS_PERMISSION = 301
    }
}
