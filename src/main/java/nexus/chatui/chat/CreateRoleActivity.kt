/*
 * Builds a screen, in code rather than XML, for adding one named role to a channel. getInstance
 * starts it with a channel id and a list of permission codes. onCreate builds a name field and one
 * switch row per code, with every switch on. Each edit to the name re-checks it and rebuilds the
 * options menu, so the save item shows only while the name is valid. Saving sends a channel update
 * with one role, named "@" plus the typed name, holding the permissions still switched on; success
 * toasts and finishes, and an EndpointError opens a dialog that may retry.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.methods.ChatErrors
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chatui.R
import nexus.chatui.bottomsheets.PermissionsUtils
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.chat.ChatEditText
import nexus.chatui.widgets.rows.RowPermissionItem
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.publicmethods.PublicChannel

class CreateRoleActivity : BaseActivity() {

    /**
     * Holds the channel-update subscription so onDestroy can dispose it if the request is still
     * running.
     */
    private val bag = CompositeDisposable()
    private lateinit var checkTv: TextView
    private lateinit var nameEdt: ChatEditText
    /**
     * Cleared at the start of each createRole call and set only for endpoint errors other than the
     * permission error; the dialog's OK button reads it to decide whether to send again.
     */
    private var repeat = false
    /**
     * Read by onCreateOptionsMenu: the save item exists only while this is true.
     */
    private var validRole = false
    /**
     * Permission codes the new role will carry. It starts as a copy of the passed list, and the
     * row switches add or remove codes as they change.
     */
    private val permissions = ArrayList<Int>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.add_new_role), true)
        val typeface = Theme.font_2
        val cardRadius = Theme.dp(10F)
        val lrMargin = Theme.dp(5F)

        val scrollView = ScrollView(this).apply {
            fitsSystemWindows = false
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }

        setContentView(scrollView, ViewUtils.scrollMatchMatch())
        val rootView = LinearLayout(this).apply {
            isFocusableInTouchMode = true
            orientation = LinearLayout.VERTICAL
        }
        scrollView.addView(rootView, MATCH_PARENT, MATCH_PARENT)

        val cardName = CardView(this)
        val params = ViewUtils.linearMatchWrap()
        params.setMargins(ViewUtils.cardMargin, Theme.dp(20F), ViewUtils.cardMargin, 0)
        rootView.addView(cardName, params)
        cardName.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardName.radius = ViewUtils.cardRadius
        cardName.setContentPadding(Theme.dp(20F), cardRadius, Theme.dp(20F), cardRadius)
        cardName.cardElevation = Theme.dp(1F).toFloat()

        val nameLyt = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        cardName.addView(nameLyt, ViewUtils.cardMatchWrap())

        val edtLyt = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        nameLyt.addView(edtLyt, ViewUtils.linearMatchWrap())

        val rTv = TextView(this)
        edtLyt.addView(rTv, ViewUtils.linearWrapWrap())
        rTv.typeface = typeface
        rTv.text = "@"
        rTv.setTextColor(theme.getColor("key_primaryColor"))
        rTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)

        val nameInput = TextInputLayout(this)
        nameInput.defaultHintTextColor = ViewUtils.inputLytStatList
        val nmLp = ViewUtils.linearMatchWrap()
        nmLp.weight = 1F
        edtLyt.addView(nameInput, nmLp)
        nameInput.hint = getString(R.string.role_name)

        nameEdt = ChatEditText(this)
        nameInput.addView(nameEdt, MATCH_PARENT, WRAP_CONTENT)
        nameEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        nameEdt.setHintTextColor(theme.getColor("key_greyColor"))
        nameEdt.isSingleLine = true
        // Caps the typed name at 32 characters; the "@" prefix added on save is not counted.
        nameEdt.filters = arrayOf(InputFilter.LengthFilter(32))
        nameEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            // checkTv is hidden first, then one case is chosen: empty text is invalid with no
            // message, text failing the pattern shows rolename_invalid, and text that passes but
            // has at most 2 characters shows rolename_min. For example, "a-b" is invalid, "ab" is
            // too short and "abc" is valid. checkTv is lateinit and assigned below; this listener
            // reads it only when the text changes.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val s = charSequence.toString()
                checkTv.visibility = View.GONE
                if (s.isNotEmpty()) {
                    validRole = false
                    if (validRole(s)) {
                        if (s.length > 2) {
                            validRole = true
                        } else {
                            checkTv.setText(R.string.rolename_min)
                            checkTv.setTextColor(Color.RED)
                            checkTv.visibility = View.VISIBLE
                        }
                    } else {
                        checkTv.setText(R.string.rolename_invalid)
                        checkTv.setTextColor(Color.RED)
                        checkTv.visibility = View.VISIBLE
                    }
                } else {
                    validRole = false
                }
                // Makes the system call onCreateOptionsMenu again, so the save item is added or
                // dropped to match validRole.
                invalidateOptionsMenu()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        checkTv = TextView(this)
        val cParams = ViewUtils.linearMatchWrap()
        cParams.setMargins(lrMargin, lrMargin, lrMargin, lrMargin)
        nameLyt.addView(checkTv, cParams)
        checkTv.typeface = typeface
        checkTv.visibility = View.GONE
        checkTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)

        val roleDesc = TextView(this)
        rootView.addView(roleDesc, ViewUtils.linearMatchWrap())
        roleDesc.typeface = typeface
        roleDesc.setPadding(ViewUtils.descPadding, lrMargin, ViewUtils.descPadding, lrMargin)
        roleDesc.setText(R.string.create_role_desc)
        roleDesc.setTextColor(theme.getColor("key_greyColor"))
        roleDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)

        val cardPerms = CardView(this)
        val pParams = ViewUtils.linearMatchWrap()
        pParams.setMargins(ViewUtils.cardMargin, cardRadius, ViewUtils.cardMargin, Theme.dp(20F))

        rootView.addView(cardPerms, pParams)
        cardPerms.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardPerms.cardElevation = Theme.dp(1F).toFloat()
        cardPerms.radius = ViewUtils.cardRadius

        val permsLyt = LinearLayout(this)
        cardPerms.addView(permsLyt, MATCH_PARENT, WRAP_CONTENT)
        permsLyt.orientation = LinearLayout.VERTICAL

        val roleTv = TextView(this)
        permsLyt.addView(roleTv, MATCH_PARENT, WRAP_CONTENT)
        roleTv.typeface = typeface
        roleTv.setText(R.string.permission)
        roleTv.setTextColor(theme.getColor("key_primaryColor"))
        roleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        roleTv.setPadding(Theme.dp(20F), lrMargin, Theme.dp(20F), 0)

        val permsLinear = LinearLayout(this)
        permsLyt.addView(permsLinear, MATCH_PARENT, WRAP_CONTENT)
        permsLinear.orientation = LinearLayout.VERTICAL

        val myPerms = intent.getIntegerArrayListExtra(EXTRA_PERMISSIONS)
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)

        // If either extra is missing the activity closes before any permission rows are added, and
        // the views built above are discarded.
        if (channelId == null || myPerms == null) {
            finish()
            return
        }

        // Every passed permission is added to the list here and shown switched on, so by default
        // the new role gets all of them.
        for (perm in myPerms) {
            permissions.add(perm)
            val rowPerm = RowPermissionItem(this)
            permsLinear.addView(rowPerm, MATCH_PARENT, WRAP_CONTENT)
            val tvName = rowPerm.tvName
            tvName.text = PermissionsUtils.getPermName(this, perm)
            // The change listener is attached only after the row is checked, so this call cannot
            // add perm a second time.
            rowPerm.setChecked(true)
            // Switching a row off removes its code and switching it back on adds it again, so the
            // list always matches the switches that are on.
            rowPerm.switchCompat.setOnCheckedChangeListener { _, b ->
                if (b) {
                    permissions.add(perm)
                } else {
                    permissions.remove(perm)
                }
                invalidateOptionsMenu()
            }
            // A tap anywhere on the row flips the switch, which runs the listener above.
            rowPerm.setOnClickListener { rowPerm.switchCompat.toggle() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (validRole) {
            // Item id 5 is the id that onOptionsItemSelected checks for.
            menu.add(0, 5, 0, R.string.save)
                .setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 5) {
            // Trimming drops leading and trailing characters at or below a space. For example,
            // typing "mod" sends the role name "@mod".
            val name = nameEdt.text.toString().trim { it <= ' ' }
            createRole("@$name")
            return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }


    private fun createRole(roleName: String) {
        this.repeat = false
        // The !! relies on onCreate having finished early when this extra was missing, so the save
        // item can only be reached with it present.
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)!!
        // When the core is not connected, nothing is sent and this method shows no message.
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()

            // The role carries the name, the fixed string "editAndDelete" and an array copied from
            // the current permissions. A retry calls this method again, so it picks up any switch
            // changes made in between.
            val roles = arrayOf(PublicChannel.Role(roleName, "editAndDelete", permissions.toTypedArray()))
            // Only the channel id and the roles array, passed last, are filled in; every other
            // argument is null.
            bag.add(NCPCore.getInstance().getChatKit().channel.requestChannelUpdate(
                channelId, null, null,
                null, null, null, null, null,
                null, null, null, null, roles
            ).subscribe(
                Consumer<ChannelUpdate.Response> { response: ChannelUpdate.Response ->
                    progressDialog.dismiss()
                    ChatUiUtils.toast(this@CreateRoleActivity, R.string.new_role_created)
                    finish()
                },
                Consumer<Throwable> { e1: Throwable ->
                    progressDialog.dismiss()
                    // Errors that are not EndpointError only close the progress dialog and show
                    // nothing to the user.
                    if (e1 is EndpointError) {
                        val errorTxt: Int
                        // A missing-permission error gets a message with no retry. Any other
                        // endpoint error shows the timeout text and sets repeat, so pressing OK
                        // sends the same role name again.
                        if (e1.id == ChatErrors.chatChannelNoPermissionToUpdateChannel.code) {
                            errorTxt = R.string.you_havnt_permission
                        } else {
                            repeat = true
                            errorTxt = R.string.request_timeout
                        }
                        val b = ViewUtils.getAlertDialog(this@CreateRoleActivity,
                            null, getString(errorTxt))
                        b.setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
                        b.setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, i: Int ->
                            dialogInterface.dismiss()
                            if (repeat) {
                                createRole(roleName)
                            }
                        }
                        // The dialog is kept in the activity's dialog field rather than in a local
                        // variable.
                        dialog = b.create()
                        dialog?.show()
                    }
                }
            ))
        }
    }

    override fun onDestroy() {
        // Clearing disposes any pending update, so its callbacks cannot toast, show dialogs or
        // call finish on a destroyed activity.
        bag.clear()
        super.onDestroy()
    }


    /**
     * Accepts only ASCII letters, digits, underscore and dot, with at least one character. Spaces
     * and "@" are rejected; the "@" is added only when saving.
     */
    private fun validRole(role: String): Boolean {
        val pattern = "^[a-zA-Z0-9_.]+$"
        return role.matches(pattern.toRegex())
    }


    companion object {

        private const val EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID"
        private const val EXTRA_PERMISSIONS = "EXTRA_PERMISSIONS"

        @JvmStatic
        fun getInstance(activity: Activity, channelId: String, permissions: ArrayList<Int>) {
            val intent = Intent(activity, CreateRoleActivity::class.java)
            intent.putExtra(EXTRA_CHANNEL_ID, channelId)
            intent.putExtra(EXTRA_PERMISSIONS, permissions)
            activity.startActivity(intent)
        }
    }
}
