/*
 * Shows contacts matching digits typed on a dial pad, and slides itself vertically to follow the
 * host's dial pad and action bar. The host activity is cast to HostInterface in onStart, and
 * optionally to OnListFragmentScrolledListener in onAttach to receive scroll states. The first
 * call to search that changes the term builds the adapter, subscribes to the view model's contacts
 * and loads the full list. Later searches run on an IO coroutine and hand items and header
 * sections to the main thread. Every list refresh replaces all item decorations, so the letter
 * headers match the new positions.
 */
package nexus.call.ui.dialpad

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.FrameLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.recycler.StickyLetterDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.call.R
import nexus.call.ui.dialpad.views.AnimUtils
import nexus.core.extentions.getDigits

class DialPadSearchFragment : BaseFragment() {

    private lateinit var mRecyclerView: RecyclerView
    /**
     * Stays null until search first sees a changed term; search uses that null to decide whether
     * to set up the list.
     */
    var adapter: ContactsRecyclerAdapter? = null
    /**
     * Null means no filter; search turns an empty query into null, so "" and null count as the
     * same.
     */
    private var mSearchTerm: String? = null
    /**
     * Holds the running search so the next call to searchContact can cancel it before starting
     * another.
     */
    private var searchJob: Job? = null

    /**
     * These four values stay zero until onStart fills them from resources; updatePosition reads
     * them.
     */
    private var mActionBarHeight = 0
    private var mShadowHeight = 0
    private var mShowDialpadDuration = 0
    private var mHideDialpadDuration = 0

    private var scrollListener: OnListFragmentScrolledListener? = null

    /**
     * Assigned in onStart; updatePosition dereferences it with !!, so it must not run before
     * onStart.
     */
    var delegate: HostInterface? = null

    private val viewModel: DialPadSearchViewModel by viewModels()

    companion object {
        const val TAG = "DialPadSearchFragment"
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Create a container that will hold the list view
        val res = FrameLayout(requireContext())
        res.layoutParams = ViewUtils.frameMatchMatch()
        // Keeps the bottom 56dp of the container clear; the list fills only the area above it.
        res.setPadding(0, 0, 0, Theme.dp(56f))
        res.setBackgroundColor(getTheme().getColor("key_mainBackground"))

        mRecyclerView = RecyclerView(requireContext())
        res.addView(mRecyclerView, ViewUtils.frameMatchMatch())

        mRecyclerView.apply {
            clipToPadding = false
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            layoutManager = LinearLayoutManager(requireContext())
            isDrawingCacheEnabled = false
            isScrollbarFadingEnabled = true
        }

        return res
    }


    fun search(search_query: String?) {
        val newFilter = if (!TextUtils.isEmpty(search_query)) search_query else null
        // Don't do anything if the filter is empty
        if (mSearchTerm == null && newFilter == null) {
            return
        }
        // Don't do anything if the new filter is the same as the current filter
        if (mSearchTerm != null && mSearchTerm == newFilter) {
            return
        }
        mSearchTerm = newFilter
        if (adapter == null) {
            // Instantiate an adapter if it does not exist.
            setUpRecyclerView()
        } else {
            // Search contacts by the digits of the current term
            searchContact(mSearchTerm?.getDigits() ?: "")
        }
    }

    fun updatePosition(animate: Boolean) {
        // Example with toolbar 56 and shadow 8: dial pad shown gives a start of 48 and an end of
        // 0; hidden gives -8 and 48. Without animation and with the action bar hidden, the end
        // stays 0.
        val startTransraltionValue: Int = if (delegate?.isDialPadShown() == true) {
            mActionBarHeight - mShadowHeight
        } else {
            -mShadowHeight
        }

        var endTranslationValue: Int = 0
        // The !! runs only when animate is false, because || stops early; a null delegate then
        // throws.
        if (animate || delegate!!.isActionBarShowing()) {
            endTranslationValue = if (delegate?.isDialPadShown() == true) {
                0
            } else {
                mActionBarHeight - mShadowHeight
            }
        }

        if (animate) {
            val slideUp: Boolean = delegate?.isDialPadShown() ?: false
            // Sliding up uses ease-in with the slide-in duration; sliding down uses ease-out with
            // the slide-out duration.
            val interpolator: Interpolator = if (slideUp) AnimUtils.EASE_IN else AnimUtils.EASE_OUT
            val duration = if (slideUp) mShowDialpadDuration else mHideDialpadDuration
            view?.setTranslationY(startTransraltionValue.toFloat())
            view?.animate()?.translationY(endTranslationValue.toFloat())?.setInterpolator(interpolator)
                ?.setDuration(duration.toLong())
        } else {
            view?.setTranslationY(endTranslationValue.toFloat())
        }
    }

    private fun searchContact(text: String?) {
        text?.let {
            // Cancelling comes first, so an empty term also stops a search that is still running.
            searchJob?.cancel()
            if (it.isEmpty()) {
                viewModel.init()
                return
            }
            // The scope is made per search; only the job stored in searchJob can stop it.
            searchJob = CoroutineScope(Dispatchers.IO).launch {
                val items = viewModel.search(it)
                // Header sections are built off the main thread from the same items the adapter
                // receives.
                val sections = viewModel.buildMapWithIndexes2(items)
                withContext(Dispatchers.Main) {
                    adapter?.updateContacts(items)
                    // The letter headers follow the positions of the filtered list
                    while (mRecyclerView.itemDecorationCount > 0) {
                        mRecyclerView.removeItemDecorationAt(0)
                    }
                    mRecyclerView.addItemDecoration(
                        StickyLetterDecoration(
                            mRecyclerView.context,
                            getTheme().getColor("key_primaryColor"),
                            34f,
                            Typeface.create(Theme.font_2, Typeface.BOLD), sections
                        )
                    )
                }
            }
        }

    }

    private fun setUpRecyclerView() {
        // A tap passes the first entity's value of the contact to the host; a contact with no
        // entities does nothing.
        adapter = ContactsRecyclerAdapter(requireActivity()){
            it.contact.entities.firstOrNull()?.let { entity -> delegate?.numberSelected(entity.value) }
        }

        mRecyclerView.setOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (scrollListener != null) {
                    scrollListener!!.onListFragmentScrollStateChange(newState)
                }
            }

        })

        // Observed with the view lifecycle; result.first is the list and result.second the header
        // sections.
        viewModel.contacts.observe(viewLifecycleOwner){ result ->
            if (activity != null && !requireActivity().isDestroyed) {
                adapter?.updateContacts(result.first)
                // Remove all item decorations
                while (mRecyclerView.itemDecorationCount > 0) {
                    mRecyclerView.removeItemDecorationAt(0)
                }
                // Add the sticky letter headers
                mRecyclerView.addItemDecoration(
                    StickyLetterDecoration(
                        requireActivity(),
                        getTheme().getColor("key_primaryColor"),
                        34f,
                        Typeface.create(Theme.font_2, Typeface.BOLD), result.second
                    )
                )

            }

        }
        mRecyclerView.adapter = adapter
        // Loads the unfiltered contacts, which reach the list through the observer above.
        viewModel.init()

    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // A host that does not implement the listener throws ClassCastException here, which is
            // caught, and scrollListener stays null.
            scrollListener = activity as OnListFragmentScrolledListener?
        } catch (e: ClassCastException) {
            Log.d(TAG, "$activity doesn't implement OnListFragmentScrolledListener. Ignoring.")
        }
    }

    override fun onStart() {
        super.onStart()
        // Unlike onAttach, this cast is unchecked; a host without HostInterface makes onStart
        // throw.
        delegate = requireActivity() as HostInterface
        mActionBarHeight = ViewUtils.getToolbarHeight(requireActivity())

        // The shadow drawable's intrinsic height is the offset subtracted in updatePosition.
        mShadowHeight = resources.getDrawable(R.drawable.search_shadow).intrinsicHeight

        mShowDialpadDuration = resources.getInteger(R.integer.dialpad_slide_in_duration)
        mHideDialpadDuration = resources.getInteger(R.integer.dialpad_slide_out_duration)
    }


    /**
     * Of these methods, this fragment calls numberSelected, isDialPadShown and isActionBarShowing.
     */
    interface HostInterface {
        fun numberSelected(number: String)
        fun isDialPadShown(): Boolean
        fun getActionBarHideOffset(): Int
        fun isActionBarShowing(): Boolean
        fun getDialPadHeight(): Int
        fun getSelectedPlanId(): String
    }

    /**
     * Optional for the host; when present it receives each scroll state change of the list.
     */
    interface OnListFragmentScrolledListener {
        /**
         * Interface to listen for when callers scroll or fling the list fragment.
         */
        fun onListFragmentScrollStateChange(scrollState: Int)
    }


}
