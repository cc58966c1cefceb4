/*
 * Shows one channel role as a screen of permission switches and a list of the members who hold
 * that role, and sends edits, deletion or new members back through the chat kit. onCreate builds
 * the views in code, then getChannel loads the channel, finds the role by name and calls setData,
 * which fills the switches and the member list. A channelUpdates subscription repeats that load
 * whenever the same channel changes. Switch toggles change the permissions list and roleChanged,
 * and invalidateOptionsMenu lets onCreateOptionsMenu show the save item. updateRole, deleteRole
 * and addRecipients each send one requestChannelUpdate, finish on success and offer a retry dialog
 * on error, while bag holds every subscription until onDestroy clears it.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.JvmStatic
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chatui.R
import nexus.chatui.bottomsheets.PermissionsUtils
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.helpers.OpenFragmentActivity
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.rows.RowChannelRecipients
import nexus.chatui.widgets.rows.RowChatDetailsItem
import nexus.chatui.widgets.rows.RowPermissionItem
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicProfile

class EditRoleActivity : BaseActivity() {
    /**
     * Set by each successful getChannel load; code that reads it, such as the menu actions and
     * onActivityResult, expects at least one load to have finished, since reading a lateinit
     * before that throws.
     */
    lateinit var channel: ChannelObject
    /**
     * The role matched by name in the latest load; every action method returns early while it is
     * null.
     */
    private var editedRole: ChannelRoleObject? = null
    /**
     * Turned true by any switch toggle and read by onCreateOptionsMenu to decide whether the save
     * item appears.
     */
    private var roleChanged = false
    private var adapter: RoleMembersAdapter? = null
    private var rowMedia: RowPermissionItem? = null
    private var rowGif: RowPermissionItem? = null
    /**
     * Kept so lambdas and the inner adapter can pass the activity where this would mean the
     * listener or the adapter.
     */
    private val activity: Activity = this
    /**
     * Cap on how many member rows set the list height; members beyond it scroll inside the list.
     */
    private val maxShowedUser = 10
    /**
     * Holds every Rx subscription of this screen so onDestroy can cancel them together.
     */
    private val bag = CompositeDisposable()

    /**
     * activity views
     */
    private lateinit var permsLinear: LinearLayout
    private lateinit var membersRv: RecyclerView
    private lateinit var memberLinear: LinearLayout

    /**
     * important data
     */
    private val permissions: ArrayList<Int> = ArrayList()
    /**
     * Permission values passed by the caller; setData builds one switch row for each, in this
     * order, and values outside it never appear on screen.
     */
    private var myPerms: ArrayList<Int> = ArrayList()
    /**
     * Members holding the edited role, shared between setData, which refills it, and the adapter,
     * which reads it by position; the add-member click passes their account ids as the
     * already-chosen list.
     */
    private val members: ArrayList<ChannelMemberObject> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val localChannelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
        val roleName = intent.getStringExtra(EXTRA_ROLE_NAME)
        // The !! makes the activity stop with an exception at start if the permissions extra is
        // absent; getInstance always puts it.
        myPerms = intent.getIntegerArrayListExtra(EXTRA_PERMISSIONS)!!

        // Both extras come from getInstance; the screen closes at once when neither is present.
        if (localChannelId == null && roleName == null) {
            finish()
            return
        }

        // init activity
        setActivityTitle(getString(R.string.role_name), true)
        val p20 = Theme.dp(20f)
        val p10 = Theme.dp(10f)
        val cardMargin = ViewUtils.cardMargin

        val thisFont: Typeface = Theme.font_2

        // activity views
        val root = NestedScrollView(this)
        root.overScrollMode = View.OVER_SCROLL_NEVER
        root.setBackgroundColor(theme.getColor("key_mainBackground"))
        // The scroll view is the content root, so both cards scroll together with the members list
        // nested inside.
        setContentView(root, ViewUtils.scrollMatchMatch())

        val sv = LinearLayout(this)
        sv.orientation = LinearLayout.VERTICAL
        root.addView(sv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)


        // permission list
        val permissionCard = CardView(this)
        var lp = ViewUtils.linearMatchWrap()
        lp.setMargins(cardMargin, Theme.dp(20f), cardMargin, p10)
        sv.addView(permissionCard, lp)
        permissionCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        permissionCard.cardElevation = Theme.dp(1f).toFloat()
        permissionCard.radius = ViewUtils.cardRadius

        val pinfo = LinearLayout(this)
        permissionCard.addView(pinfo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        pinfo.orientation = LinearLayout.VERTICAL

        val title = TextView(this)
        pinfo.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        title.typeface = thisFont
        title.setText(R.string.permission)
        title.setTextColor(theme.getColor("key_primaryColor"))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.setPadding(p20, Theme.dp(5f), p20, 0)

        permsLinear = LinearLayout(this)
        pinfo.addView(permsLinear, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        permsLinear.orientation = LinearLayout.VERTICAL


        // role members
        val memberCard = CardView(this)
        lp = ViewUtils.linearMatchWrap()
        lp.setMargins(cardMargin, p10, cardMargin, Theme.dp(20f))
        sv.addView(memberCard, lp)
        memberCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        memberCard.cardElevation = Theme.dp(1f).toFloat()
        memberCard.radius = ViewUtils.cardRadius

        val memberHolder = LinearLayout(this)
        memberCard.addView(memberHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        memberHolder.orientation = LinearLayout.VERTICAL

        /**
         * add member section
         */
        val addMember = RowChatDetailsItem(this)
        memberHolder.addView(addMember, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addMember.setName(R.string.add_members)
        addMember.arrow.visibility = View.GONE
        addMember.image.setImageResource(R.drawable.ic_add_member)

        // Passes the current role members' ids so the picker knows who is already in the role; the
        // result comes back in onActivityResult under SELECT_PARTICIPANT_REQ and
        // SELECT_PARTICIPANT_KEY.
        addMember.setOnClickListener {
            val ids = members.map { it.accountId }
            SelectParticipantsActivity.getInstance(
                activity,
                channel.channelId!!,
                ArrayList(ids),
                SELECT_PARTICIPANT_REQ,
                SELECT_PARTICIPANT_KEY
            )
        }

        // add divider below add member Item
        val divider = View(this)
        val dLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(1f))
        divider.setBackgroundColor(theme.getColor("key_dividerGrey"))
        memberHolder.addView(divider, dLp)


        /**
         * role members section
         */
        memberLinear = LinearLayout(this)
        memberHolder.addView(memberLinear, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        memberLinear.orientation = LinearLayout.VERTICAL

        // initiate role members recyclerview
        membersRv = RecyclerView(this)
        memberLinear.addView(membersRv, ViewUtils.linearMatchWrap())
        // The height of this list is set in setData, not here, so it stays wrap-content until the
        // first load.
        membersRv.setLayoutManager(LinearLayoutManager(this))
        membersRv.addItemDecoration(SpaceItemDecoration(Theme.dp(60f)))
        membersRv.setNestedScrollingEnabled(true)
        adapter = RoleMembersAdapter()
        membersRv.adapter = adapter

        /**
         * start logic
         */
        getChannel(localChannelId!!, roleName!!)

        /**
         * start listener
         */
        bag.add(
            getChatKit(NCPCore.getInstance()).channelUpdates.subscribe(
                Consumer {
                    // Reloads only for the channel on screen and only after the first load has set
                    // channel, so an update that arrives before getChannel returns does not start
                    // a second load.
                    if (localChannelId.equals(it.value.id) &&
                        this::channel.isInitialized
                    ) {
                        // Moves the reload onto the UI thread because getChannel ends in setData,
                        // which rebuilds views.
                        runOnUiThread { getChannel(localChannelId, roleName) }
                    }
                },
                Consumer {  }
            )
        )
    }

    /**
     * loads the saved channel and looks up the edited role by name;
     * finishes the activity if the role is missing or loading fails
     */
    fun getChannel(localChannelId: String, roleName: String) {
        bag.add(
            getChatKit(NCPCore.getInstance()).channel
                .getById(localChannelId).subscribe(
                    {
                        // Replaces the channel on every load, so later requests use the latest
                        // channelId and member list.
                        channel = it
                        // The role is looked up by name on each load, so if a role is renamed or
                        // removed elsewhere, the next update closes the screen through finish.
                        val role = it.roles.firstOrNull { r -> r.name == roleName }
                        if (role != null) {
                            editedRole = role
                            setActivityTitle(role.name, true)
                            setData()
                        } else {
                            finish()
                        }
                    },
                    {
                        finish()
                    }
                )
        )
    }

    override fun onDestroy() {
        // clear disposes every pending load and update request, so none of their callbacks reach
        // this activity after it is destroyed.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Rebuilds the permission rows from scratch and refills members; it runs after every load, so
     * both lists follow the latest channel.
     */
    private fun setData() {
        if (editedRole == null) return
        permsLinear.removeAllViews()
        permissions.clear()
        val role = editedRole!!
        // Roles whose changeType starts with edit, such as edit or editAndDelete, get live
        // switches; all others show their switches disabled.
        val isEditable = role.changeType.startsWith("edit")
        // permission 1 is sending messages; 2 and 3 depend on it
        val isSendMessage = role.permissions.contains(1)

        // permissions receives only values that are both in myPerms and on the role, so updateRole
        // sends back only permissions that have a row here.
        for (p in myPerms) {
            if (role.permissions.contains(p))
                permissions.add(p)
            val dr = RowPermissionItem(this)
            dr.setEnabled(isEditable)
            permsLinear.addView(dr, ViewUtils.linearMatchWrap())
            dr.tvName.text = PermissionsUtils.getPermName(this, p)
            // setChecked runs before the listener is attached, so setting the initial state adds
            // nothing to permissions and does not mark the role as changed.
            dr.setChecked(role.permissions.contains(p))
            dr.switchCompat.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    permissions.add(p)
                    if (p == 1) {
                        rowMedia?.setEnabled(true)
                        rowGif?.setEnabled(true)
                    }
                } else {
                    // On a list of Int, Kotlin's remove works by value, so remove(2) and remove(3)
                    // drop those permission values, not list positions.
                    permissions.remove(p)
                    if (p == 1) {
                        permissions.remove(2)
                        permissions.remove(3)
                        // Unchecking the media and gif rows also fires their own listeners;
                        // removing a value that is already gone leaves permissions unchanged.
                        rowMedia?.setChecked(false)
                        rowMedia?.setEnabled(false)
                        rowGif?.setChecked(false)
                        rowGif?.setEnabled(false)
                    }
                }
                // Any toggle, including the ones cascaded from permission 1, marks the role as
                // changed and rebuilds the menu so the save item can appear.
                roleChanged = true
                invalidateOptionsMenu()
            }

            // Tapping anywhere on the row toggles the switch, which then runs the same change
            // listener.
            dr.setOnClickListener {
                dr.switchCompat.toggle()
            }

            // Rows 2 and 3 are kept so the permission 1 listener can reach them; they start
            // disabled unless the role can send messages and is editable.
            if (p == 2) {
                rowMedia = dr
                rowMedia!!.setEnabled(isSendMessage && isEditable)
            }
            if (p == 3) {
                rowGif = dr
                rowGif!!.setEnabled(isSendMessage && isEditable)
            }
        }

        members.clear()
        // Members are matched to the role by name, the same key that getChannel uses.
        members.addAll(channel.members.filter { it.role == role.name })
        val h = Theme.dp(50f)
        // The height is the member count capped at maxShowedUser, times 50dp: 3 members give
        // 150dp, 14 give 10 × 50 = 500dp with the rest scrolled, and no members give 0.
        val rLp: LinearLayout.LayoutParams = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, (if (members.size > maxShowedUser) maxShowedUser else members.size) * h, 0f)
        membersRv.layoutParams = rLp
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Before the first load there is no role, so no items are added.
        if (editedRole == null) return super.onCreateOptionsMenu(menu)
        // Delete appears for delete and editAndDelete roles whether or not anything was edited;
        // the ids 4 and 5 are what onOptionsItemSelected matches on.
        if (editedRole?.changeType == "delete" || editedRole?.changeType == "editAndDelete") {
            val deleteItem = menu.add(Menu.NONE, 4, 0, R.string.delete)
                .setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_delete_black_24dp))
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Save needs both an edit type on the role and at least one toggle since the screen
        // opened.
        if (roleChanged && editedRole!!.changeType.startsWith("edit")) {
            val saveItem = menu.add(Menu.NONE, 5, 0, R.string.save)
                .setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp))
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 4) {
            deleteRole()
        } else if (item.itemId == 5) {
            updateRole()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the role with changeType editAndDelete and the current permissions; the retry button
     * calls this method again, so a retry sends whichever switches are set at that moment.
     */
    private fun updateRole() {
        if (editedRole == null) return
        // When the core is not connected nothing happens and no dialog is shown; deleteRole and
        // addRecipients behave the same way.
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            val roles = arrayOf(
                PublicChannel.Role(
                    editedRole!!.name,
                    "editAndDelete",
                    permissions.toTypedArray()
                )
            )
            bag.add(
                getChatKit(NCPCore.getInstance()).channel
                    .requestChannelUpdate(
                        channel.channelId!!,
                        rolesUpdate = roles
                    ).subscribe(
                        {
                            progressDialog.dismiss()
                            // Closes on success without reloading; the sent change is not applied
                            // to editedRole here.
                            finish()
                        },
                        { t ->
                            progressDialog.dismiss()
                            // Any error shows the request-timeout text; OK retries the same call,
                            // and cancel only closes the dialog.
                            val b = ViewUtils.getAlertDialog(this,
                                null, getString(R.string.request_timeout)
                            )
                            b.setNegativeButton(R.string.cancel
                            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                            b.setPositiveButton(R.string.ok
                            ) { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                                updateRole()
                            }
                            dialog = b.create()
                            dialog?.show()
                        }
                    )
            )
        }
    }

    /**
     * Removes the role by its name; the request goes out as soon as the menu item is tapped, with
     * no confirmation step.
     */
    private fun deleteRole() {
        if (editedRole == null) return
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(
                getChatKit(NCPCore.getInstance()).channel
                    .requestChannelUpdate(
                        channel.channelId!!,
                        rolesRemove = arrayOf(editedRole!!.name)
                    ).subscribe(
                        {
                            progressDialog.dismiss()
                            finish()
                        },
                        { t ->
                            progressDialog.dismiss()
                            val b = ViewUtils.getAlertDialog(this,
                                null, getString(R.string.request_timeout)
                            )
                            b.setNegativeButton(R.string.cancel
                            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                            b.setPositiveButton(R.string.ok
                            ) { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                                // Retry repeats the removal with the role name held in editedRole
                                // at that moment.
                                deleteRole()
                            }
                            dialog = b.create()
                            dialog?.show()
                        }
                    )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the participant picker started by the add-member row is
        // handled; other request codes pass through to super only.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PARTICIPANT_REQ) {
            if (ChatUiUtils.isCoreConnected(this) && channel.channelId != null) {
                // data is dereferenced with !!, so a RESULT_OK for this request must carry an
                // intent; a missing id list is skipped without a request.
                val accountIds = data!!.getStringArrayListExtra(SELECT_PARTICIPANT_KEY)
                if (accountIds != null) addRecipients(accountIds)
            }
        }
    }

    /**
     * Assigns the edited role to each chosen account in one request, with one Recipients entry per
     * id; an empty list still sends a request with no entries.
     */
    private fun addRecipients(accountIds: List<String>) {
        if (editedRole == null) return
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            val rec = ArrayList<PublicChannel.Recipients>()
            for (id in accountIds) {
                rec.add(PublicChannel.Recipients(id, editedRole!!.name))
            }
            bag.add(
                getChatKit(NCPCore.getInstance()).channel
                    .requestChannelUpdate(
                        channel.channelId!!,
                        recipientsChangeRole = rec.toTypedArray()
                    ).subscribe(
                        {
                            progressDialog.dismiss()
                            finish()
                        },
                        { t ->
                            progressDialog.dismiss()
                            val b = ViewUtils.getAlertDialog(this,
                                null, getString(R.string.request_timeout)
                            )
                            b.setNegativeButton(R.string.cancel
                            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                            b.setPositiveButton(R.string.ok
                            ) { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                                // Retry reuses the same id list rather than asking for a new pick.
                                addRecipients(accountIds)
                            }
                            dialog = b.create()
                            dialog?.show()
                        }
                    )
            )
        }
    }

    /**
     * adapter of recyclerview that show role members
     */
    private inner class RoleMembersAdapter : RecyclerView.Adapter<RoleMembersAdapter.ViewHolder>() {
        init {
            setHasStableIds(false)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RowChannelRecipients(parent.context))
        }

        /**
         * Binds each row from members at the same position, so setData must refill that list
         * before it calls notifyDataSetChanged.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val account = members[position].account
            val row = holder.itemView as RowChannelRecipients
            row.nameLyt.showCategory(account)
            val admin = getString(R.string.user)
            val accountId = account.accountId

            // Without a network connection the last-seen line is hidden, so neither the online
            // state nor the last-seen time is shown.
            if (!NCPCore.getInstance().network.isConnected) {
                row.lastSeenTv.visibility = View.GONE
            } else {
                // Any state other than OFF counts as online; otherwise a positive lastSeen is
                // formatted by getOnlineText, and zero or less hides the line.
                if (account.state != PublicProfile.OnlineState.OFF.name) {
                    row.lastSeenTv.visibility = View.VISIBLE
                    row.lastSeenTv.text = getString(R.string.online)
                } else if (account.lastSeen > 0L) {
                    row.lastSeenTv.text =
                        ChatUiUtils.getOnlineText(activity, account.lastSeen)
                    row.lastSeenTv.visibility = View.VISIBLE
                } else {
                    row.lastSeenTv.visibility = View.GONE
                }
            }

            val memberName: String? = account.displayName

            row.avatarImg.showAvatar(account, true)
            row.nameLyt.nameTv.text = memberName

            row.setOnClickListener {
                val currentUser = NCPCore.getInstance().currentAccount?.accountId
                // Tapping your own row does nothing; any other row opens the contact details
                // screen for that account.
                if (accountId != currentUser) {
                    OpenFragmentActivity.getInstance(
                        activity, ContactDetailsFragment.TAG,
                        ContactDetailsFragment.getBundle(accountId = accountId)
                    )
                }
            }

            row.avatarImg.setOnClickListener(View.OnClickListener {
                // The !! on currentAccount throws when no account is signed in; the catch prints
                // it, and the tap then does nothing.
                try {
                    val currentUser = NCPCore.getInstance().currentAccount!!
                    if (accountId != currentUser.accountId) {
                        // The photo viewer opens only when the account has a local image, a local
                        // thumbnail or a remote file id.
                        if (account.localFileName != null || account.localThumbName != null || account.remoteFileId != null) {
                            OpenFragmentActivity.getInstance(
                                activity,
                                "PhotoViewerFragment",
                                PhotoViewerFragment.getBundle(
                                    PhotoViewerFragment.Action.ACCOUNT_IMAGE,
                                    actionId = account.accountId
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })

            row.nameLyt.nameTv.text = memberName

        }

        override fun getItemCount(): Int {
            // Counts the shared members list, so the row count always matches setData's latest
            // refill.
            return members.size
        }
    }

    companion object {
        private const val  EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID"
        private const val EXTRA_ROLE_NAME = "EXTRA_ROLE_ID"
        private const val EXTRA_PERMISSIONS = "EXTRA_PERMISSIONS"
        private const val TAG = "EditRoleActivity"
        /**
         * The request code and result key shared with SelectParticipantsActivity.getInstance in
         * the add-member click, and read back in onActivityResult.
         */
        const val SELECT_PARTICIPANT_REQ = 1
        const val SELECT_PARTICIPANT_KEY = "key"

        /**
         * Starts this screen with the channel id, the role name and the permission values to show;
         * it returns nothing and expects no result back.
         */
        @JvmStatic
        fun getInstance(
            activity: Activity,
            localChannelId: String,
            roleName: String,
            permissions: ArrayList<Int>
        ) {
            val intent = Intent(activity, EditRoleActivity::class.java).also {
                it.putExtra(EXTRA_CHANNEL_ID, localChannelId)
                it.putExtra(EXTRA_ROLE_NAME, roleName)
                it.putExtra(EXTRA_PERMISSIONS, permissions)
            }
            activity.startActivity(intent)
        }
    }
}
