/*
 * Shows the profile's payment sources as a stack of cards that the user can reorder by dragging
 * and open into a detail screen. onCreate builds the views, attaches drag handling, then loads the
 * profile. That load's success fetches the source list, fills profileSources and hands it to
 * CardAdapter through showSources. Two controller event streams keep the list current afterwards:
 * profile updates refetch everything, and source updates patch single entries by id. All
 * subscriptions share one CompositeDisposable, which onDestroy clears.
 */
package nexus.wallet.ui

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Collections

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.core.NCPCore
import nexus.core.util.NotifyType
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.dialogs.ProfileLimitsDialog
import nexus.wallet.ui.dialogs.RegisterSourceDialog
import nexus.wallet.ui.views.CreditCardVew
import nexus.wallet.utils.StackCardLayoutManager

class ProfileSourcesActivity : BaseActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var progress: ProgressBar

    /**
     * Keeps the Activity reachable inside anonymous objects and lambdas, where this means the
     * inner object, e.g. for makeSceneTransitionAnimation and RegisterSourceDialog.getInstance.
     */
    private val activity = this

    /**
     * Every subscription made here is added so that onDestroy can dispose of them together.
     */
    private val bag = CompositeDisposable()

    /**
     * Stays null until profileGet or a profile update succeeds; card clicks and source events are
     * ignored while it is null.
     */
    private var profile: ProfileObject? = null
    /**
     * The one list changed by loading, drag moves, source events and the add dialog; its order is
     * the order shown and the order saved.
     */
    private var profileSources = arrayListOf<ProfileSourceObject>()

    /**
     * Assigned in onCreate after the ItemTouchHelper is built; onMove reads it only once a drag
     * happens, by which point it is set.
     */
    lateinit var adapter: CardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.wallet), true)

        val rootView = NestedScrollView(this)
        setContentView(rootView, ViewUtils.frameMatchMatch())
        rootView.setBackgroundColor(Theme.getColor("key_mainBackground"))

        val contentLyt = LinearLayout(this)
        rootView.addView(contentLyt, ViewUtils.frameMatchWrap())

        rv = RecyclerView(this)
        contentLyt.addView(rv, ViewUtils.linearMatchWrap())

        // Dragging reorders the cards; the new order is saved right away
        val ith = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Positions are read before the list changes; dragging the card at 2 above the one
                // at 1 gives from=2, to=1, and the swap makes the list match the screen.
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                adapter.notifyItemMoved(from, to)

                Collections.swap(profileSources, from, to)

                // All ids are sent in list order on every move step, so each step of a drag saves
                // the whole order.
                val data = profileSources.map {
                    it.id
                }
                getWalletKit(NCPCore.instance).controller.saveProfileSourceOrder(data.toTypedArray())

                // Returning true tells ItemTouchHelper the move was accepted so it keeps tracking
                // the drag.
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

        })
        ith.attachToRecyclerView(rv)

        adapter = CardAdapter(this)

        rv.adapter = adapter
        // The tapped CardView is passed as the shared element so the detail screen animates from
        // the card using its transitionName.
        adapter.listener = { v, data ->
            if (profile != null) {
                startActivityWithOptions(
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        v,
                        v.transitionName
                    )
                ) {
                    // The null check above runs in the same callback, before this non-null
                    // assertion.
                    ProfileSourceViewActivity.createIntent(it, profile!!, data)
                }
            }
        }

        progress = ProgressBar(this)
        contentLyt.addView(progress, ViewUtils.frameWrapWrap(Gravity.CENTER))

        loadProfile()

        // A profile update replaces the profile and refetches the whole source list. The handler
        // moves to the UI thread before it touches views or the list.
        bag.add(getWalletKit(NCPCore.instance).controller.profileUpdateEvent
            .subscribe({
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        profile = it
                        loadProfileSources(it.sources)
                    }
                }
            }, {

            })
        )

        // An error handler is given, even though it is empty, so a stream error ends the
        // subscription without RxJava's missing-handler error.
        bag.add(getWalletKit(NCPCore.instance).controller.profileSourceUpdateEvent
            .subscribe({
                runOnUiThread {
                    // Before the profile has loaded no card could be opened: the list comes with
                    // the profile, read whole from the store then.
                    if (isFinishing || isDestroyed || profile == null)
                        return@runOnUiThread
                    // idx is -1 for an unknown id: a Delete then changes nothing, an Update or
                    // Create appends at the end, and a known id is replaced in place, keeping its
                    // position.
                    val idx = profileSources.indexOfFirst { e -> e.id == it.value.id }
                    when (it.type) {
                        NotifyType.Delete -> {
                            if (idx != -1) {
                                profileSources.removeAt(idx)
                            }
                        }

                        NotifyType.Update, NotifyType.Create -> {
                            if (idx != -1) {
                                profileSources[idx] = it.value
                            } else {
                                profileSources.add(it.value)
                            }
                        }

                        else -> {}
                    }
                    // Runs after every event type, including the ones left unhandled.
                    showSources()
                }
            }, {

            })
        )
    }

    /**
     * On error only the spinner is hidden, so the screen stays on an empty list.
     */
    private fun loadProfile() {
        bag.add(getWalletKit(NCPCore.instance).controller.profileGet()
            .subscribe({
                if (!isFinishing && !isDestroyed) {
                    profile = it
                    loadProfileSources(it.sources)
                }
            }, {
                if (!isFinishing && !isDestroyed) {
                    progress.visibility = View.GONE
                }
            })
        )
    }

    /**
     * Replaces the list contents wholesale with a fetch for the current language; the spinner is
     * hidden on either outcome.
     */
    private fun loadProfileSources(ids: Array<String>) {
        bag.add(getWalletKit(NCPCore.instance).controller.profileGetSources(NCPCore.currentLanguage)
            .subscribe({
                profileSources.clear()
                profileSources.addAll(it)
                showSources()

                progress.visibility = View.GONE
            }, {
                progress.visibility = View.GONE
            })
        )
    }

    private fun showSources() {
        // The layout manager is rebuilt on every refresh because StackCardLayoutManager takes the
        // item count in its constructor.
        rv.layoutManager = StackCardLayoutManager(profileSources.size)
        adapter.submitList(profileSources)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Ids 55 and 66 are the values matched in onOptionsItemSelected.
        menu.add(0, 55, 1, R.string.wallet_limits)?.setIcon(
            ViewUtils.getMenuIcon(
                R.drawable.ic_chart,
                this
            )
        )?.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )
        menu.add(0, 66, 1, R.string.add)?.setIcon(ViewUtils.getMenuIcon(R.drawable.ic_add, this))
            ?.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
            )

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            55 -> ProfileLimitsDialog.getInstance(this).show()

            66 -> {
                RegisterSourceDialog.getInstance(activity)
                    .show(object : RegisterSourceDialog.SourceAddedListener {
                        override fun newProfileSourceAdded(profileSource: ProfileSourceObject?) {
                            // A null result, or a source whose state is not "ready", is ignored.
                            // Otherwise it is merged by id, the same way a Create or Update event
                            // is.
                            if (profileSource == null || profileSource.state != "ready") {
                                return
                            }
                            val idx = profileSources.indexOfFirst { e -> e.id == profileSource.id }
                            if (idx != -1) {
                                profileSources[idx] = profileSource
                            } else {
                                profileSources.add(profileSource)
                            }
                            showSources()
                        }

                    })
            }
        }
        // Both handled branches still fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing of the subscriptions stops callbacks from touching this destroyed activity's
        // views.
        bag.clear()
        super.onDestroy()
    }

    private fun startActivityWithOptions(
        options: ActivityOptionsCompat,
        function: (Context) -> Intent
    ) {
        // The caller's lambda builds the intent from the application context; the options bundle
        // carries the transition.
        val context = applicationContext
        val intent = function(context)
        startActivity(intent, options.toBundle())
    }

    /**
     * Builds one CreditCardVew per item and diffs submitted lists with diffUtil.
     */
    class CardAdapter(val context: Context) :
        ListAdapter<ProfileSourceObject, CardAdapter.ViewHolder>(diffUtil) {

        var listener: ((CardView, ProfileSourceObject) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(CreditCardVew(context))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val size: Point = ViewUtils.displaySize(context)
            // The width matches the parent (-1) and the height is 1.8 times the screen width, e.g.
            // 1080 px wide gives a 1944 px tall card.
            val lp = ViewUtils.linearParams(-1, (size.x * 1.8).toInt(), 0f)
            holder.itemView.layoutParams = lp
            holder.bind(getItem(position), listener)
        }

        inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
            fun bind(
                data: ProfileSourceObject,
                listener: ((CardView, ProfileSourceObject) -> Unit)?
            ) {
                val item = view as CreditCardVew
                item.showData(data)

                // The click listener is set again on each bind, so it always refers to the data
                // currently bound.
                item.card.setDebounceClickListener {
                    listener?.invoke(item.card, data)
                }

                // Each bind of a source with the "balance" capability asks the controller for its
                // balance, so rebinding requests it again.
                if (data.source.capabilities.contains("balance")) {
                    getWalletKit(NCPCore.instance).controller.requestGetBalance(data.id)
                }
            }
        }

        companion object {
            val diffUtil = object : DiffUtil.ItemCallback<ProfileSourceObject>() {
                override fun areItemsTheSame(
                    oldItem: ProfileSourceObject,
                    newItem: ProfileSourceObject
                ): Boolean {
                    // Identity is the id alone, so a replaced entry with the same id updates in
                    // place.
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(
                    oldItem: ProfileSourceObject,
                    newItem: ProfileSourceObject
                ): Boolean {
                    // Only id, balance and credit are compared, so a change in any other field
                    // does not rebind an existing card.
                    return oldItem.id == newItem.id && oldItem.balance == newItem.balance && oldItem.credit == newItem.credit
                }

            }
        }

    }

}
