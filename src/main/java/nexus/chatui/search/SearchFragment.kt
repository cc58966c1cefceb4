/*
 * Builds a search screen entirely in code: a toolbar holding a search field, a strip of removable
 * tags, a horizontal row of most-used accounts, a results list and a centered empty-state
 * placeholder. Each edit to the field is written to the view model's query, and the view model's
 * result stream then fills the adapter and toggles the placeholder. Tags are held by the adapter:
 * it pushes changes to the tag strip through onUpdateTags, and the strip passes removals back by
 * position, so both lists must stay index-aligned. Taps on results are routed by item type to
 * contact details or a message list; remote public channels are first saved through the chat kit,
 * with that subscription held in a bag cleared in onDestroy.
 */
package nexus.chatui.search

import android.animation.LayoutTransition
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.widgets.ClearableEditText
import nexus.chatui.widgets.rows.RowPopularAccount
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.UIObserver

class SearchFragment : BaseFragment() {

    companion object {
        const val TAG = "SearchFragment"

        /**
         * The arguments bundle is attached empty; the screen reads no arguments, so all of its
         * state comes from the view model.
         */
        fun getInstance(): SearchFragment {
            val args = Bundle()
            val fragment = SearchFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds only the channel-save subscription from openPublicChannel. It is cleared in onDestroy,
     * not when the view goes, so a pending save spans view recreation.
     */
    private val bag = CompositeDisposable()

    private lateinit var searchView: ClearableEditText
    private lateinit var tagLayout: TagContainerLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLyt: LinearLayout
    private lateinit var mostUsedLyt: LinearLayout
    /**
     * Created once per fragment instance (see the isInitialized guard in onCreateView), so items
     * and tags survive view recreation while the fragment lives.
     */
    private lateinit var adapter: SearchAdapter

    /**
     * Scoped to this fragment, so query, results and most-used accounts persist across view
     * recreation.
     */
    internal val viewModel: SearchViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // A coordinator is the root so the empty placeholder can overlay the vertical column
        // instead of taking space in it. LayoutTransition animates the visibility toggles of its
        // children.
        val coordinatorLayout = CoordinatorLayout(context).apply {
            setBackgroundColor(theme.getColor("key_whiteBackground"))
            layoutParams = ViewUtils.coordinatMatchMatch()
            layoutTransition = LayoutTransition()
        }

        val rootView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutTransition = LayoutTransition()
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        coordinatorLayout.addView(rootView, ViewUtils.coordinatMatchMatch())

        val appBarLayout = AppBarLayout(context).apply {
            setBackgroundColor(theme.getColor("key_actionBar"))
        }
        rootView.addView(appBarLayout, ViewUtils.linearMatchWrap())

        toolbar = MaterialToolbar(context).apply {
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setSubtitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)

        }
        title = NCPCore.applicationName
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.navigationIcon?.setColorFilter(
            theme.getColor("key_actionBarText"),
            PorterDuff.Mode.SRC_IN
        )
        // Back navigation pops the activity's fragment back stack rather than finishing the
        // activity.
        toolbar.setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        appBarLayout.addView(toolbar)

        searchView = ClearableEditText(requireContext()).apply {
            iconLocation = ClearableEditText.Location.RIGHT
            isFocusableInTouchMode = true
            setBackgroundResource(android.R.color.transparent)
            maxLines = 1
        }
        // The search field sits inside the toolbar, after the navigation icon, with a 16dp right
        // margin.
        toolbar.addView(searchView, ViewUtils.linearMatchWrap().apply {
            setMargins(0, 0, Theme.dp(16f), 0)
        })

        searchView.setTextColor(theme.getColor("key_rowTextBlack"))
        searchView.setHintTextColor(theme.getColor("key_greyColor"))
        searchView.hint = getString(R.string.search)
        // The saved query is restored before the TextWatcher is attached, so restoring it does not
        // write the same value back to the view model.
        searchView.setText(viewModel.searchQuery.value ?: "")

        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // For example, clearing "ab" to "" while three accounts are loaded shows the most-used
            // row, and typing "a" hides it again. With no loaded accounts the row stays hidden
            // even for an empty query.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.searchQuery.value = s.toString()
                mostUsedLyt.visibility =
                    if (s.toString().isEmpty() && mostUsedLyt.childCount > 0) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        val sidePadding = Theme.dp(8f)
        val itemPadding = Theme.dp(20f)
        val font = Theme.font_2
        tagLayout = TagContainerLayout(context).apply {
            setPadding(itemPadding, sidePadding, itemPadding, sidePadding)
            horizontalInterval = 8f
            verticalInterval = 8f
            borderWidth = 0f
            borderRadius = 0f
            setEnableCross(true)
            setDragEnable(false)
            setIsTagViewClickable(true)
            // Inside this apply block `theme` resolves to the tag layout's own property, which is
            // why the tag colour below qualifies the fragment's theme explicitly.
            theme = -1
            setBackgroundColor(Color.TRANSPARENT)
            tagBorderColor = Color.TRANSPARENT
            tagTypeface = font
            tagBackgroundColor = this@SearchFragment.theme.getColor("key_primaryColor")
            tagTextColor = Color.WHITE
            crossColor = Color.WHITE
            tagHorizontalPadding = Theme.dp(8f)
            crossLineWidth = 2f
        }
        tagLayout.setOnTagClickListener(object : TagView.OnTagClickListener {
            // A cross tap and a plain tap do the same thing. The same index is removed from the
            // strip and the adapter, which works only while both hold the tags in the same order.
            override fun onTagCrossClick(position: Int) {
                tagLayout.removeTag(position)
                adapter.removeTagAt(position)
            }

            override fun onTagClick(position: Int, text: String?) {
                tagLayout.removeTag(position)
                adapter.removeTagAt(position)
            }

            override fun onTagLongClick(position: Int, text: String?) {}
            override fun onSelectedTagDrag(position: Int, text: String?) {}

        })
        appBarLayout.addView(tagLayout, ViewUtils.linearMatchWrap())

        // Fills its viewport so a short row still spans the full width; wider rows scroll
        // sideways.
        val usedScroll = HorizontalScrollView(requireContext()).apply {
            isFillViewport = true
            scrollBarSize = 5
        }
        rootView.addView(usedScroll, ViewUtils.linearMatchWrap())

        mostUsedLyt = LinearLayout(requireContext())
        mostUsedLyt.setPadding(Theme.dp(12f), Theme.dp(10f), Theme.dp(12f), Theme.dp(8f))

        mostUsedLyt.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.grey_trans
            )
        )
        mostUsedLyt.visibility = View.GONE
        usedScroll.addView(
            mostUsedLyt,
            ViewUtils.frameMatchWrap()
        )
        mostUsedLyt.orientation = LinearLayout.HORIZONTAL

        recyclerView = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(SpaceItemDecoration(Theme.dp(76f)))
        }
        rootView.addView(recyclerView, ViewUtils.linearMatchMatch())

        emptyLyt = LinearLayout(requireContext())
        // Added to the coordinator, not to the column, so it floats centered over the list, lifted
        // by a 40dp bottom margin.
        coordinatorLayout.addView(emptyLyt, ViewUtils.coordinatMatchWrap().apply {
            gravity = Gravity.CENTER
            setMargins(0, 0, 0, Theme.dp(40f))
        })
        emptyLyt.gravity = Gravity.CENTER_HORIZONTAL
        emptyLyt.orientation = LinearLayout.VERTICAL
        emptyLyt.setPadding(0, Theme.dp(50f), 0, Theme.dp(56f))

        val image = ImageView(requireContext())
        emptyLyt.addView(image, Theme.dp(100f), Theme.dp(100f))
        image.setImageResource(R.drawable.ic_search_gray_24dp)

        val emptyText = TextView(requireContext()).apply {
            typeface = Theme.font_2
        }
        emptyLyt.addView(emptyText, ViewUtils.linearWrapWrap())
        emptyText.text = getString(R.string.global_search)
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        emptyText.setTextColor(theme.getColor("key_textContentColor"))

        // Skips creation on view recreation so the existing adapter and its tags are reused; its
        // listener then still refers to the new views through the fragment's fields.
        if (!::adapter.isInitialized) {
            adapter = SearchAdapter(requireContext())
            adapter.clickListener = object : SearchAdapter.OnItemClickListener<Any> {
                override fun onItemClick(item: Any, position: Int, tag: String?) {
                    ViewUtils.hideSoftKeyboard(requireActivity(), searchView)
                    openTappedItem(item)
                }

                // Replaces the whole strip with the adapter's current list rather than patching
                // it.
                override fun onUpdateTags(tags: List<String>) {
                    tagLayout.removeAllTags()
                    tagLayout.tags = tags
                }
            }
        }
        // Syncs the new tag strip with tags the adapter kept from an earlier view.
        tagLayout.tags = adapter.getTags()
        recyclerView.adapter = adapter

        // The placeholder shows only when both the local and the remote lists are empty; the
        // adapter receives every result either way.
        viewModel.searchResults().observe(viewLifecycleOwner, {
            Log.d(
                TAG,
                "local: ${it.local.size}" +
                        ", remote: ${it.remote.size}"
            )
            if (it.remote.isEmpty() && it.local.isEmpty())
                emptyLyt.visibility = View.VISIBLE
            else emptyLyt.visibility = View.GONE
            adapter.setCurrentItems(it)
        })

        viewModel.mostUsedAccounts.observe(viewLifecycleOwner, {
            // Each emission rebuilds the row from scratch, so repeated loads never stack duplicate
            // account views.
            mostUsedLyt.removeAllViews()
            // The row becomes visible here only when the list is non-empty and the current
            // query is empty.
            mostUsedLyt.visibility =
                if (it.isEmpty() || !searchView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            it.forEach { acc ->
                val accountView = RowPopularAccount(requireContext())
                accountView.showData(acc)
                accountView.check.visibility = View.GONE
                // Each account gets a 50dp-wide cell with 8dp side margins and no weight.
                mostUsedLyt.addView(
                    accountView,
                    ViewUtils.linearParams(Theme.dp(50f), ViewGroup.LayoutParams.WRAP_CONTENT, 0f).apply {
                        setMargins(Theme.dp(8f), 0, Theme.dp(8f), 0)
                    })
                // Opens contact details by account id, with a debounced click so rapid taps do not
                // push the screen twice.
                accountView.setDebounceClickListener {
                    pushFragment(
                        ContactDetailsFragment.getInstance(null, acc.accountId, null, null)
                    )
                }
            }

        })
        // Runs on every view creation, so the row is reloaded and rebuilt each time the view is
        // made.
        viewModel.loadMostUsed()
        return coordinatorLayout
    }

    /**
     * Every resume focuses the field and requests the soft keyboard, so returning from a pushed
     * screen lands back in typing mode.
     */
    override fun onResume() {
        super.onResume()
        searchView.requestFocus()
        val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
        imm?.showSoftInput(searchView, 0)
    }

    /**
     * Every non-null field of an item pushes its own screen, so a local item carrying both an
     * account and a channel pushes contact details, then the message list. Items of any other type
     * are ignored.
     */
    private fun openTappedItem(item: Any?) {
        when (item) {
            is SearchViewModel.LocalSearchItem -> {
                item.account?.let {
                    pushFragment(ContactDetailsFragment.getInstance(null, it.accountId, null, null))
                }
                item.channel?.let {
                    pushFragment(
                        MessageListFragment.getInstance(requireActivity(), it.channelId)
                    )
                }
                item.contact?.let {
                    pushFragment(ContactDetailsFragment.getInstance(it.id, null, null, null))
                }
            }

            is SearchViewModel.RemoteSearchItem -> {
                item.account?.let {
                    // Remote accounts carry their id as accountID, unlike the local account's
                    // accountId.
                    pushFragment(ContactDetailsFragment.getInstance(null, it.accountID, null, null))
                }
                item.channel?.let {
                    // Public channels are not opened directly; they go through openPublicChannel.
                    openPublicChannel(it)
                }
            }
        }
    }

    /**
     * clear() disposes the pending save, so its callbacks cannot push fragments or show dialogs
     * after the fragment is destroyed.
     */
    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }

    private fun openPublicChannel(publicChannel: PublicChannel) {
        // The progress dialog stays up until the save either emits a channel or fails; both paths
        // dismiss it.
        progressDialog.show()
        bag.add(
            getChatKit(NCPCore.getInstance())
                .channel.saveTempChannel(publicChannel)
                .subscribeWith(object : UIObserver<ChannelObject>() {
                    // The saved channel's id, not the public channel's, is used to open the
                    // message list.
                    override fun onNext(channel: ChannelObject) {
                        progressDialog.dismiss()
                        pushFragment(
                            MessageListFragment.getInstance(requireActivity(), channel.channelId)
                        )
                    }

                    // A failed save shows an error dialog instead of navigating, and the search
                    // screen stays where it was.
                    override fun onError(e: Throwable) {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(
                            requireActivity(),
                            getString(R.string.error),
                            getString(R.string.cant_open_chat),
                            false
                        )
                    }
                })
        )
    }
}
