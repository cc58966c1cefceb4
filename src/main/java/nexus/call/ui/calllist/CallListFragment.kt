/*
 * Builds the call history screen entirely in code. A coordinator layout holds a toolbar, an
 * All/Missed tab row, a list, an empty-state animation, a spinner and a dial-pad button. loadCalls
 * creates a new adapter with a click listener and observes the view model's calls and loading
 * LiveData, so the list, empty view and spinner change together. It then asks the view model for
 * its first load. Taps either reopen an ongoing call or start a new one whose type depends on the
 * history entry. Every call started from a row goes through call(), which hands off to
 * CallUtils.createCall.
 */
package nexus.call.ui.calllist

import android.animation.LayoutTransition
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.setPadding
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.Resource
import nexus.appui.utils.ScrollingFABBehavior
import nexus.appui.utils.ViewUtils
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.lookupCall
import nexus.call.ui.CallActivity
import nexus.call.ui.calllist.CallListViewModel.CallHistory
import nexus.call.ui.dialpad.DialPadActivity
import nexus.call.utils.CallUtils
import nexus.call.utils.OnItemClickListener
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject

/**
 * Fragment whose state is the views built in onCreateView plus the adapter that loadCalls replaces
 * each time it runs.
 */
class CallListFragment : BaseFragment() {
    companion object {
        const val TAG = "CallsFragment"
    }

    private lateinit var emptyLyt: LinearLayout
    private lateinit var adapter: CallListAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var lottieImg: LottieAnimationView
    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var tabLyt: LinearLayout
    private lateinit var tvAll: TextView
    private lateinit var tvMissed: TextView
    /**
     * Holds the ids reported by the adapter's multi-select callback. It is replaced with a new
     * list on each selection change, not edited in place.
     */
    private var deletingCalls: ArrayList<String> = ArrayList()

    /**
     * The viewModels() delegate scopes the view model to this fragment, so it outlives the views
     * rebuilt in onCreateView.
     */
    val viewModel: CallListViewModel by viewModels()

    /**
     * Builds the whole view tree by hand, assigns every lateinit view field, and then calls
     * loadCalls, which relies on those fields already being set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Five dp converted to pixels, used as padding on all sides of each tab label.
        val p5 = Theme.dp(5f)

        val cl = CoordinatorLayout(ctx).apply {
            setBackgroundColor(theme.getColor("key_whiteBackground"))
            layoutParams = ViewUtils.coordinatMatchMatch()
            // Animates visibility changes of the coordinator's direct children, such as the empty
            // layout, progress bar and list container.
            layoutTransition = LayoutTransition()
        }

        // Toolbar
        val appBarLayout = AppBarLayout(ctx).apply {
            setBackgroundColor(theme.getColor("key_actionBar"))
        }
        val appParams = ViewUtils.coordinatMatchWrap().apply {
            // Pairs with the ScrollingViewBehavior on the list container so the app bar and the
            // content below it are laid out and scrolled together.
            behavior = AppBarLayout.Behavior()
        }
        cl.addView(appBarLayout, appParams)

        // toolbar is not declared in this class, so it is an inherited member. It is assigned
        // here, before setTitle and the menu setup use it.
        toolbar = MaterialToolbar(ctx).apply {
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setSubtitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(ctx, nexus.appui.R.style.BigTitleToolbar)
        }
        setTitle(R.string.calls)
        // The menu's one item starts a new conference.
        toolbar.menu.add(R.string.conference_call).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // The listener ignores which item was tapped because the menu holds only the conference
        // item. Returning true marks the click as handled.
        toolbar.setOnMenuItemClickListener { CallUtils.createCall(requireActivity(), PublicCall.CallType.conference); true }
        appBarLayout.addView(toolbar)

        val rvContent = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        val lll = ViewUtils.coordinatMatchMatch().apply {
            // Makes the coordinator place the tab row and list below the app bar instead of behind
            // it.
            behavior = AppBarLayout.ScrollingViewBehavior(ctx, null)
        }
        cl.addView(rvContent, lll)

        // tabs to select calls

        tabLyt = LinearLayout(ctx).apply {
            // Gravity on the row and on its layout params both push the two tab labels to the
            // right edge.
            gravity = Gravity.END
            visibility = View.GONE
            setPadding(0, 0, Theme.dp(20f), 0)
            orientation = LinearLayout.HORIZONTAL
        }
        val tLp = ViewUtils.linearWrapWrap().apply {
            gravity = Gravity.END
        }
        rvContent.addView(tabLyt, tLp)

        tvAll = TextView(ctx).apply {
            setTypeface(Theme.font_2, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(theme.getColor("key_primaryColor"))
            text = context.getString(R.string.all)
            // background
            isClickable = true
            setBackgroundResource(ViewUtils.selectableBorderlessId(ctx)) // set clickable background event
            setPadding(p5)
            // Reloads the list, then makes All the primary colour and Missed grey to mark the
            // selected tab.
            setOnClickListener {
                loadCalls(false)
                tvAll.setTextColor(theme.getColor("key_primaryColor"))
                tvMissed.setTextColor(theme.getColor("key_greyColor"))
            }
        }
        tabLyt.addView(tvAll, ViewUtils.linearWrapWrap())

        tvMissed = TextView(ctx).apply {
            setTypeface(Theme.font_2, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(theme.getColor("key_greyColor"))
            text = context.getString(R.string.missed)
            // background
            isClickable = true
            setBackgroundResource(ViewUtils.selectableBorderlessId(ctx)) // set clickable background event
            setPadding(p5)
            // Mirror of the All tab: reloads with missed set to true and swaps the two label
            // colours.
            setOnClickListener {
                loadCalls(true)
                tvAll.setTextColor(theme.getColor("key_greyColor"))
                tvMissed.setTextColor(theme.getColor("key_primaryColor"))
            }
        }
        tabLyt.addView(tvMissed, ViewUtils.linearWrapWrap())

        recyclerView = RecyclerView(requireContext()).apply {
            clipToPadding = false
            isVerticalFadingEdgeEnabled = true
        }
        // Zero height with weight 1 lets the list take whatever height is left under the tab row.
        rvContent.addView(recyclerView, ViewUtils.linearParams(-1, 0, 1f))

        // Empty
        emptyLyt = LinearLayout(ctx).apply {
            visibility = View.GONE
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL
        }
        // The empty layout sits directly in the coordinator, centred vertically, so it overlays
        // the list area rather than living inside it.
        val empLp = ViewUtils.coordinatMatchWrap().apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        cl.addView(emptyLyt, empLp)

        lottieImg = LottieAnimationView(requireContext())
        lottieImg.setAnimation(R.raw.no_calls)
        // The animation loops for as long as the empty view is shown. The observers in loadCalls
        // start and pause it.
        lottieImg.repeatCount = LottieDrawable.INFINITE
        emptyLyt.addView(lottieImg, ViewUtils.linearParams(210, 210))

        val emptyTv = TextView(ctx).apply {
            typeface = Theme.font_2
            gravity = Gravity.CENTER
            setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
            setMinLines(3)
            text = context.getString(R.string.no_calls_found)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(theme.getColor("key_greyColor"))
        }
        emptyLyt.addView(emptyTv, ViewUtils.linearMatchWrap())

        // End empty

        recyclerView.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(SpaceItemDecoration((Theme.dp(65f))))
        progressBar = ProgressBar(ctx).apply {
            visibility = View.GONE
        }
        cl.addView(progressBar, ViewUtils.coordinatMatchWrap().apply {
            gravity = Gravity.CENTER
        })

        val fabLp = ViewUtils.coordinatWrapWrap().apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(0, 0, Theme.dp(21f), Theme.dp(23f))
            // Lets the floating button react to scrolling in the coordinator instead of staying
            // fixed.
            behavior = ScrollingFABBehavior(ctx, null)
        }

        val fab = FloatingActionButton(ctx).apply {
            backgroundTintList = ColorStateList.valueOf(Theme.getColor("key_primaryColor"))
            setImageResource(R.drawable.ic_dialpad)
            setOnClickListener {
                // Opens the dial pad with the "ACTION_OPEN" action and no preset number.
                DialPadActivity.getInstance(requireActivity(), "ACTION_OPEN", null)
            }
        }
        cl.addView(fab, fabLp)
        // The first load starts on the All tab, matching the initial tab colours.
        loadCalls(false)

        return cl
    }

    /**
     * Each run builds a new listener and adapter, swaps the adapter into the list, registers
     * observers on the view lifecycle, and only then triggers initialLoad. That order means the
     * observers see the first result.
     */
    private fun loadCalls(missed: Boolean) {

        val listener = object : OnItemClickListener<CallHistory, String> {
            // Decision tree for a tapped row. A conference entry rejoins by channel id. A
            // peer2peer entry calls its caller object, or looks the account up by accountID. Any
            // other type with a registered caller and a number asks app or GSM; with no number it
            // makes an app call. An unregistered caller with a number gets a PSTN call. With no
            // number at all, the tap does nothing.
            override fun onItemClick(data: CallHistory, position: Int, extra: String?) {
                val ck = getCallKit(NCPCore.getInstance())
                // A call that is still going, with the same id, takes priority: its call screen is
                // reopened instead of dialling again.
                val activeCall = ck.callManager.lookupCall(data.mainCall.id)
                if (activeCall != null) {
                    CallActivity.getInstance(requireActivity(), activeCall.id)
                } else {
                    // The video flag is only passed on by the conference and peer2peer branches;
                    // every other branch passes false.
                    val videoCall = data.mainCall.isVideo()
                    if (data.mainCall.type == PublicCall.CallType.conference) {
                        call(PublicCall.CallType.conference, null, data.mainCall.channelId, null, videoCall)

                    } else {
                        // check if raw has phone number to show dialog grid option call to app or call to number
                        val caller = data.mainCall.findCaller()
                        val callNumber = caller?.phoneNumber

                        if (data.mainCall.type == PublicCall.CallType.peer2peer) {
                            // without a local account object, look the account up by its id before calling
                            val account = data.mainCall.caller
                            if (account != null) {
                                call(data.mainCall.type, account, null, null, videoCall)
                            } else {
                                // Without an account id the tap ends here and nothing happens.
                                val accountId = caller?.accountID ?: return
                                findAccountAndCall(accountId, videoCall)
                            }
                        }
                        else {
                            // Prefers the number found on the call's caller entry, falling back to
                            // the caller object's primary number.
                            val phone = callNumber ?: data.mainCall.caller?.primaryNumber
                            if (data.mainCall.caller != null && data.mainCall.caller!!.isRegistered) {
                                if (phone != null) {
                                    showCallType(phone, data.mainCall.caller!!)
                                } else {
                                    // number hidden call to that account
                                    call(PublicCall.CallType.peer2peer, data.mainCall.caller, null, null, false)
                                }
                            }
                            else {
                                if (phone != null) {
                                    call(PublicCall.CallType.peer2PSDN, null, null, phone, false)
                                }
                                // No number to this called just ignore
                            }
                        }
                    }
                }
            }

            // Conference rows open CallHistoryActivity by channel id. Other rows go to the call
            // manager's delegate with the account id and every call in the group. A missing
            // account id or a null delegate means nothing happens.
            override fun onItemInfoClick(data: CallHistory, position: Int) {
                val call = data.mainCall
                if (call.type == PublicCall.CallType.conference) {
                    CallHistoryActivity.getInstance(requireActivity(), null, call.channelId)
                } else {
                    val caller = call.findCaller()
                    val accountId = caller?.accountID ?: return
                    val delegate = getCallKit(NCPCore.getInstance()).callManager.getDelegate()
                    delegate?.openContactDetails(
                        this@CallListFragment,
                        accountId,
                        call.channelId,
                        data.calls.map { it.toPublic() })
                }
            }

            override fun onItemLongClick(data: CallHistory, position: Int) {
                // Sheet title falls back from the display name, to the caller's phone number, to
                // the generic user string.
                val title = data.mainCall.caller?.displayName ?: data.mainCall.findCaller()?.phoneNumber ?: getString(R.string.user)
                val items = ArrayList<SelectMenuItem>()
                items.add(SelectMenuItem(getString(R.string.delete_las), R.drawable.ic_delete_black_24dp))

                val dialog = SelectMenuSheet(requireActivity(), title , items)
                dialog.showDialog {
                    // Index 0 is the sheet's only item, delete. Any other result is ignored.
                    if (it == 0) {
                        val status = viewModel.deleteCall(data.mainCall.id)
                        // deleteCall returns observable status. LOADING shows the progress dialog,
                        // SUCCESS or ERROR dismisses it, ERROR also shows an error dialog, and
                        // other states are ignored. The observer stops with the view lifecycle.
                        status.observe(viewLifecycleOwner) { rx ->
                            when (rx.status) {
                                Resource.Status.SUCCESS -> {
                                    progressDialog.dismiss()
                                }
                                Resource.Status.LOADING -> {
                                    progressDialog.show()
                                }
                                Resource.Status.ERROR -> {
                                    progressDialog.dismiss()
                                    ViewUtils.showErrorDialog(requireActivity(), getString(R.string.error), getString(R.string.request_error_repeat), false)
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }

            // A null list is ignored. An empty list clears the adapter's selection by setting its
            // deletingCalls to null. Otherwise the activity title shows the count; for example,
            // three selected rows give the selected_calls text followed by ": 3".
            override fun onItemsSelected(data: List<String>?, info: CallHistory, isSelected: Boolean) {
                if (data != null) {
                    deletingCalls = ArrayList(data)
                    if (deletingCalls.size == 0) {
                        adapter.deletingCalls = null
                    } else {
                        requireActivity().title = String.format(Locale.getDefault(), "%s: %d", getString(R.string.selected_calls), deletingCalls.size)
                    }
                }
            }
        }

        adapter = CallListAdapter(this, listener)
        recyclerView.adapter = adapter

        // Each new list is submitted to the adapter. An empty list shows the empty layout and
        // plays the animation; a non-empty one hides it and pauses the animation. The spinner is
        // re-read from loading, and a null value counts as not loading.
        viewModel.calls.observe(viewLifecycleOwner) { items ->
            adapter.submitList(items)
            emptyLyt.visibility = if (items.isEmpty()) {
                lottieImg.playAnimation()
                View.VISIBLE
            } else {
                lottieImg.pauseAnimation()
                View.GONE
            }
            progressBar.visibility = if (viewModel.loading.value == true) View.VISIBLE else View.GONE
        }
        // Any change in loading hides the empty view. It only comes back when the calls observer
        // next receives an empty list.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            emptyLyt.visibility = View.GONE
            lottieImg.pauseAnimation()
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }
        // Runs after both observers are registered, so the first values it posts are handled.
        viewModel.initialLoad()
    }

    /**
     * Shows the progress dialog and fetches the account on the IO dispatcher with a blocking call.
     * Any exception turns into null. The dialog is dismissed back on the main thread, and a
     * peer2peer call starts only if an account was found. The coroutine is bound to the view's
     * lifecycle.
     */
    private fun findAccountAndCall(accountId: String, isVideo: Boolean) {
        progressDialog.show()
        viewLifecycleOwner.lifecycleScope.launch {
            val account = try {
                withContext(Dispatchers.IO) {
                    val acc = getAccount(NCPCore.getInstance())
                    acc.getAccountByIdSync(accountId)
                }
            } catch (e: Exception) {
                null
            }
            progressDialog.dismiss()
            if (account != null) {
                call(PublicCall.CallType.peer2peer, account, null, null, isVideo)
            }
        }
    }

    /**
     * Offers an app call or a GSM call for a registered caller who has a number. Index 0 makes a
     * peer2peer call to the account; any other index dials the number over PSTN. Both are audio
     * only.
     */
    private fun showCallType(number: String, account: AccountObject) {
        val items = ArrayList<SelectMenuItem>()
        // Inserts the application's name into the call_to_app text.
        items.add(SelectMenuItem(String.format(getString(R.string.call_to_app), NCPCore.applicationName)))
        items.add(SelectMenuItem(getString(R.string.call_to_gsm)))
        // The sheet title is the number after toDisplayNumber formatting.
        val dialog = SelectMenuSheet(requireActivity(), number.toDisplayNumber(), items)
        dialog.showDialog {
            if (it == 0) {
                call(PublicCall.CallType.peer2peer, account, null, null, false)
            } else {
                call(PublicCall.CallType.peer2PSDN, null, null, number, false)
            }
        }
    }

    /**
     *  Starts a call of the given type through CallUtils
     */
    fun call(type: PublicCall.CallType, account: AccountObject?, channelId: String?, number: String?,  video: Boolean) {
        // At each call site in this class exactly one of account, channelId or number is non-null,
        // matching the call type: channelId for conference, account for peer2peer, number for
        // peer2PSDN.
        CallUtils.createCall(requireActivity(), type, account, channelId, number, video, null)
    }
}
