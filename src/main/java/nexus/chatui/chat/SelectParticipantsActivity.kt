/*
 * Lets the user pick channel members and returns their account ids to the launching activity.
 * getInstance starts the screen for a result with a channel id, the ids already chosen, and the
 * extra key to answer under. onCreate loads the channel, fills users with every member except the
 * current account, and refreshes the adapter. Rows whose id is in existingIds are drawn checked
 * and greyed. Other rows toggle their id in selected and invalidate the menu, so the confirm item
 * appears only while something is selected and returns selected under the caller's key.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.utils.GlideRequests
import nexus.chatui.widgets.rows.RowParticipantsWithCheck
import nexus.core.NCPCore
import nexus.core.models.AccountObject

class SelectParticipantsActivity : BaseActivity() {
    /**
     * Members shown in the list, read by adapter position; filled once the channel loads.
     */
    private val users = ArrayList<AccountObject>()
    /**
     * Ids passed in by the caller; their rows are always bound checked and greyed, and they are
     * never copied into selected by this screen.
     */
    private val existingIds = ArrayList<String>()
    /**
     * Ids toggled on by row clicks; a click only adds an id that is absent, so entries stay
     * unique.
     */
    private val selected = ArrayList<String>()
    private var adapter: ParticipantsAdapter? = null
    /**
     * Holds the channel subscription so onDestroy can dispose it.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.select_participants), true)
        // Required extra: launching without it throws here.
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)!!
        // Optional extra: when missing, existingIds stays empty and every row is selectable.
        intent.getStringArrayListExtra(EXTRA_EXISTS_IDS)?.let { existingIds.addAll(it) }

        val contentView = FrameLayout(this).apply {
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        setContentView(contentView, ViewUtils.frameMatchMatch())

        val recyclerView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@SelectParticipantsActivity)
            // Kept in the field as well so the subscription callback can notify it.
            adapter = ParticipantsAdapter().also { this@SelectParticipantsActivity.adapter = it }
            addItemDecoration(SpaceItemDecoration(Theme.dp(90f)))
        }
        contentView.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // On error the screen simply closes, returning no result.
        bag.add(
            NCPCore.getInstance().getChatKit().channel.getByChannelId(channelId).subscribe({ channel ->
                // Everyone in the channel except the current account
                channel.members.filter { it.account.accountId != NCPCore.getInstance().currentAccount?.accountId }
                    .map { it.account }
                    .let { users.addAll(it) }
                adapter?.notifyDataSetChanged()
            }, {
                finish()
            })
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs again after each invalidateOptionsMenu, so toggling selected from 0 to 1 item adds
        // the confirm item and back to 0 removes it.
        if (selected.size > 0) {
            menu.add(0, 5, 0, R.string.ok).apply {
                icon = ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 5 is the confirm item added in onCreateOptionsMenu.
        if (item.itemId == 5) {
            val intent = Intent().apply {
                // The caller passes the key under which the selected ids are returned
                putExtra(getIntent().getStringExtra(RESULT_ACCOUNT_IDS), selected)
            }
            // Only newly picked ids are returned; the caller's existing ids are not included.
            setResult(RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing here stops the load callback from touching the adapter after the activity is
        // gone.
        bag.clear()
        super.onDestroy()
    }

    private inner class ParticipantsAdapter : RecyclerView.Adapter<ParticipantsAdapter.ViewHolder>() {
        init {
            setHasStableIds(false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RowParticipantsWithCheck(parent.context))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val row = holder.itemView as RowParticipantsWithCheck
            val account = users[position]
            val accountId = account.accountId
            // Rows are recycled, so every visual property is set in both branches; skipping one
            // would leak the previous account's look onto this row.
            if (existingIds.contains(accountId)) {
                row.isEnabled = false
                row.nameLyt.nameTv.setTextColor(theme.getColor("key_greyColor"))
                row.check.setChecked(true, false)
                row.setBackgroundColor(0)
            } else {
                row.isEnabled = true
                row.nameLyt.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
                // State comes from selected, not the view, so a recycled row shows the right
                // check. The false argument sets it without animation.
                row.check.setChecked(selected.contains(accountId), false)
                row.setBackgroundColor(if (selected.contains(accountId)) theme.getColor("key_dividerGrey") else 0)
            }

            val name = account.displayName
            row.avatar.showAvatar(account, true)
            row.nameLyt.showCategory(account)
            // A null display name falls back to the generic user label.
            row.nameLyt.nameTv.text = name ?: getString(R.string.user)
            // Only a positive lastSeen gets online text; zero or less hides the line.
            if (account.lastSeen > 0) {
                row.lastSeenTv.visibility = View.VISIBLE
                row.lastSeenTv.text = ChatUiUtils.getOnlineText(this@SelectParticipantsActivity, account.lastSeen)
            } else {
                row.lastSeenTv.visibility = View.GONE
            }

            // Captures this bind's accountId; rebinding replaces the listener, so a recycled row
            // toggles its current account.
            row.setOnClickListener {
                if (selected.contains(accountId)) {
                    row.check.setChecked(false, true)
                    selected.remove(accountId)
                    row.setBackgroundColor(0)
                } else {
                    // The true argument animates the change, unlike the silent set during binding.
                    row.check.setChecked(true, true)
                    selected.add(accountId)
                    row.setBackgroundColor(theme.getColor("key_dividerGrey"))
                }
                invalidateOptionsMenu()
            }
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onViewRecycled(holder: ViewHolder) {
            // Cancels any pending avatar load so it cannot land on the row after it is reused for
            // another account.
            val requestManager: GlideRequests = GlideApp.with(this@SelectParticipantsActivity)
            requestManager.clear((holder.itemView as RowParticipantsWithCheck).avatar)
            super.onViewRecycled(holder)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    companion object {
        private const val EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID"
        /**
         * This extra carries the name of the result key chosen by the caller, not the ids
         * themselves.
         */
        private const val RESULT_ACCOUNT_IDS = "EXTRA_ACCOUNT_IDS"
        private const val EXTRA_EXISTS_IDS = "EXTRA_EXISTS_IDS"

        /**
         * Starts the screen rather than returning an instance; resultCode is passed as the request
         * code for the caller's result handling.
         */
        @JvmStatic
        fun getInstance(
            activity: Activity,
            channelId: String,
            existingIds: ArrayList<String>,
            resultCode: Int,
            resultArrayKey: String
        ) {
            val intent = Intent(activity, SelectParticipantsActivity::class.java).apply {
                putExtra(EXTRA_CHANNEL_ID, channelId)
                putExtra(EXTRA_EXISTS_IDS, existingIds)
                putExtra(RESULT_ACCOUNT_IDS, resultArrayKey)
            }
            activity.startActivityForResult(intent, resultCode)
        }
    }
}
