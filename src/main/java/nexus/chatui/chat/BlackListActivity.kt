/*
 * Lists the members of one chat channel whose status is 3, and lets the user add members to that
 * set or remove them through channel update requests. onCreate builds the layout, loads the
 * channel once with getChannel and subscribes to channelUpdates for the same channel. Both paths
 * replace the shared users list and redraw BlackListAdapter, which reads that list by position.
 * The add menu item opens SelectParticipantsActivity, and its result reaches addToBlack through
 * onActivityResult, while tapping a row asks for confirmation and sends a whitelist request for
 * that account. All subscriptions go into one CompositeDisposable that is cleared in onDestroy.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.methods.ChatErrors
import nexus.chat.models.ChannelMemberObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.rows.RowParticipantsWithCheck
import nexus.core.NCPCore
import nexus.core.methods.EndpointError

class BlackListActivity : BaseActivity() {

    /**
     * Kept so lambdas and the inner adapter can pass this activity where an Activity is needed,
     * since inside them this refers to something else.
     */
    private val activity: Activity = this

    private lateinit var progressBar: ProgressBar

    private var adapter: BlackListAdapter? = null

    /**
     * Backing list for the adapter. It is replaced wholesale on every load or update, and the
     * adapter reads it by position, so every change must be followed by a notify call.
     */
    private val users: MutableList<ChannelMemberObject> = ArrayList()

    /**
     * Holds every subscription made here so onDestroy can dispose them together.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.black_list), true)

        // The channel id comes only from the intent extra set by getInstance. Without it the
        // screen finishes at once.
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)

        val rootLayout = FrameLayout(this)
        setContentView(rootLayout, ViewUtils.frameMatchMatch())
        rootLayout.setBackgroundColor(theme.getColor("key_mainBackground"))

        // Starts hidden and is centred over the list.
        progressBar = ProgressBar(this)
        progressBar.visibility = View.GONE
        rootLayout.addView(progressBar, ViewUtils.frameWrapWrap(Gravity.CENTER))

        val recyclerView = RecyclerView(this)
        rootLayout.addView(
            recyclerView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = BlackListAdapter()
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SpaceItemDecoration(Theme.dp(55f)))

        if (channelId != null) {
            // The one-shot fetch fills the list right away, and the subscription below then keeps
            // it current as later updates for this channel arrive.
            getChannel(channelId)

            bag.add(
                getChatKit(NCPCore.getInstance())
                    .channelUpdates
                    .filter { it.value.channelId == channelId }
                    .subscribe({ channel ->
                        runOnUiThread {
                            // The change is posted to the main thread, where the adapter is drawn,
                            // and is skipped once the activity is finishing.
                            if (!isFinishing) {
                                users.clear()
                                users.addAll(channel.value.members.filter { it.status == 3 })
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }, {})
            )
        } else {
            // Without a channel id there is nothing to load or update.
            finish()
        }
    }

    /**
     * Fetches the channel once. On success it replaces users with the members of status 3 and
     * redraws; on any error it closes the screen.
     */
    private fun getChannel(channelId: String) {
        bag.add(getChatKit(NCPCore.getInstance())
            .channel
            .getByChannelId(channelId)
            .subscribe({ channel ->
                users.clear()
                // Status 3 marks blacklisted members
                users.addAll(channel.members.filter { it.status == 3 })
                adapter?.notifyDataSetChanged()
            }, {
                finish()
            })
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is what onOptionsItemSelected checks to open the participant picker.
        val addItem = menu.add(0, 1, 0, getString(R.string.add))
        addItem.setIcon(ViewUtils.getMenuIcon(R.drawable.ic_add, this))
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
            if (channelId != null)
                // The id list handed to the picker holds every listed member plus the current
                // account, so with members A and B and account C it is [A, B, C]. Request code 500
                // and the extra name resultKey match the ones read back in onActivityResult.
                SelectParticipantsActivity.getInstance(
                    activity,
                    channelId,
                    ArrayList(users.map { it.accountId } + NCPCore.getInstance().currentAccount!!.accountId),
                    500,
                    "resultKey"
                )
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK || requestCode == 500) {
            if (data != null) {
                // The chosen ids are read from the same resultKey extra passed when the picker was
                // opened. A missing intent or list does nothing.
                val list = data.getStringArrayListExtra("resultKey")
                if (list != null) {
                    addToBlack(list.toTypedArray())
                }
            }
        }
    }

    /**
     * Sends all given ids in one update as recipientsBlacklisted and shows a toast on success.
     * This method does not touch users; the list only changes when channelUpdates or getChannel
     * deliver new members.
     */
    private fun addToBlack(array: Array<String>) {
        progressDialog.show()
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
        if (channelId != null) {
            progressDialog.show()
            bag.add(getChatKit(NCPCore.getInstance())
                .channel
                .requestChannelUpdate(
                    channelId,
                    recipientsBlacklisted = array
                )
                .subscribe({
                    progressDialog.dismiss()
                    ChatUiUtils.toast(activity, R.string.users_to_blacklist)
                }, {
                    var errorInt = R.string.request_error_repeat
                    // A permission-denied endpoint error gets its own message, and any other
                    // failure shows the generic retry text.
                    if (it is EndpointError && it.id == ChatErrors.chatChannelNoPermissionToUpdateBlacklist.code)
                        errorInt = R.string.have_permission_to_update_blacklist
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(activity, getString(R.string.error), getString(errorInt), false)
                })
            )
        }
    }

    override fun onDestroy() {
        // Clearing disposes every subscription, so no callback runs against a destroyed activity.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Each row shows one entry of users. The check mark and last-seen text are hidden because the
     * rows only list accounts and open a removal prompt.
     */
    inner class BlackListAdapter : RecyclerView.Adapter<BlackListAdapter.ViewHolder>() {

        init {
            setHasStableIds(false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val rootLayout = RowParticipantsWithCheck(parent.context)
            return ViewHolder(rootLayout)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val rowLayout = holder.itemView as RowParticipantsWithCheck
            rowLayout.check.visibility = View.GONE
            rowLayout.lastSeenTv.visibility = View.GONE
            val account = users[position].account
            val activity = this@BlackListActivity

            // getDisplayName is called with the activity as receiver, so it resolves in the
            // activity's scope.
            rowLayout.nameLyt.nameTv.text = with(activity) { account.getDisplayName() }
            rowLayout.avatar.showAvatar(account, true)
            rowLayout.nameLyt.showCategory(account)

            // Tapping a row asks for confirmation and then sends a whitelist update for just that
            // account, which is how it leaves the list.
            rowLayout.setOnClickListener {
                val dialog = AlertDialog.Builder(activity.activity, Theme.dialogTheme)
                dialog.setMessage(activity.getString(R.string.delete_from_black_list))
                dialog.setNegativeButton(activity.getString(R.string.cancel)) { d, _ ->
                    d.dismiss()
                }

                // OK sends the request only when the core is connected; otherwise the dialog
                // closes with nothing sent.
                dialog.setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                    if (ChatUiUtils.isCoreConnected(activity.activity)) {
                        activity.progressDialog.show()

                        // Rows exist only after the list was filled, and that happens only when
                        // onCreate found a channel id, so the extra is present here.
                        val channelId = activity.intent.getStringExtra(EXTRA_CHANNEL_ID)!!
                        activity.bag.add(getChatKit(NCPCore.getInstance())
                            .channel
                            .requestChannelUpdate(
                                channelId,
                                recipientsWhitelisted = arrayOf(account.accountId)
                            )
                            .subscribe({
                                activity.progressDialog.dismiss()
                                ChatUiUtils.toast(activity.activity, R.string.user_removed_blacklist)
                            }, {
                                var errorInt = R.string.error_delete_black_list
                                // Uses the same permission check as addToBlack, with a
                                // removal-specific fallback text.
                                if (it is EndpointError && it.id == ChatErrors.chatChannelNoPermissionToUpdateBlacklist.code)
                                    errorInt = R.string.have_permission_to_update_blacklist
                                activity.progressDialog.dismiss()

                                ViewUtils.showErrorDialog(
                                    activity.activity,
                                    activity.getString(R.string.error),
                                    activity.getString(errorInt),
                                    false
                                )
                            })
                        )
                    }
                }

                // The built dialog is kept in the activity's dialog field before it is shown.
                activity.dialog = dialog.create()
                activity.dialog?.show()

            }
        }

        override fun getItemCount(): Int = users.size

        override fun onViewRecycled(holder: ViewHolder) {
            // Clears any pending Glide load on the avatar, so a recycled row does not show an
            // image meant for another account.
            GlideApp.with(activity).clear((holder.itemView as RowParticipantsWithCheck).avatar)
            super.onViewRecycled(holder)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    companion object {
        private const val EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID"

        /**
         * Starts this screen for the given channel. The id travels as EXTRA_CHANNEL_ID, which
         * onCreate, onOptionsItemSelected and both update paths read back.
         */
        fun getInstance(activity: Activity, channelId: String) {
            with(Intent(activity, BlackListActivity::class.java)) {
                putExtra(EXTRA_CHANNEL_ID, channelId)
                activity.startActivity(this)
            }
        }
    }
}
