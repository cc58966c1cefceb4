/*
 * Shows the current account's blocked users in a card list and lets the user block more of them or
 * unblock one. onCreate builds the layout in code, then setData() fetches the privacy settings,
 * resolves the blocked ids into AccountObject rows and hands them to the adapter. Contacts picked
 * in SelectContactActivity come back through onActivityResult to add(), which sends a block
 * action; confirming a row's dialog calls remove(), which sends an unblock action. Every
 * subscription is added to one CompositeDisposable, and any change sets a flag so that pressing
 * back returns RESULT_OK.
 */
package us.jalrelin.app.ui.settings.privacy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chatui.contact.SelectContactActivity
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.account.SetPrivacy
import nexus.core.models.AccountObject

import us.jalrelin.app.MainApplication
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils

class BlockListActivity :BaseActivity() {
    companion object {

        @JvmStatic
        fun getInstance(context: Activity, reqCode :Int) {
            val intent = Intent(context, BlockListActivity::class.java)
            context.startActivityForResult(intent, reqCode)
        }
    }

    lateinit var adapter: PrivacyAccountAdapter
    /**
     * Set at the start of add() and remove(), before the request finishes and even if it fails;
     * onBackPressed reads it to decide whether to report a result.
     */
    private var changed = false

    /**
     * Request code for the contact picker; onActivityResult handles only results carrying this
     * code.
     */
    private val REQUEST_CODE = 500

    private val bag = CompositeDisposable()

    override fun onDestroy() {
        // Disposing the bag before super stops any pending request callbacks from reaching the
        // adapter or the progress dialog after the activity is gone.
        bag.dispose()
        super.onDestroy()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.blocked_users), true)

        val rootLyt = LinearLayout(this)
        rootLyt.orientation = LinearLayout.VERTICAL
        rootLyt.setBackgroundColor(theme.getColor("key_mainBackground"))
        rootLyt.setPadding(0,AndroidUtils.dp(10f),0,0)
        setContentView(rootLyt)

        run {
            val params = ViewUtils.linearMatchWrap()
            params.setMargins(ViewUtils.cardMargin, AndroidUtils.dp(10f), ViewUtils.cardMargin, 0)
            val addCard = CardView(this)
            rootLyt.addView(addCard, params)
            addCard.cardElevation = AndroidUtils.dp(1f).toFloat()
            addCard.radius = ViewUtils.cardRadius
            addCard.setCardBackgroundColor(theme.getColor("key_blockView"))
            val rowAdd = RowProfileItem(this)
            rowAdd.setName(R.string.block_user)
            rowAdd.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            rowAdd.image.setImageResource(R.drawable.ic_add_member)
            addCard.addView(rowAdd, ViewUtils.linearMatchWrap())
            rowAdd.setOnClickListener {
                SelectContactActivity.getInstance(this, SelectContactActivity.Action.SelectAccount,null,null, REQUEST_CODE)
            }
        }

        run {
            val params = ViewUtils.linearMatchWrap()
            params.setMargins(ViewUtils.cardMargin, AndroidUtils.dp(10f), ViewUtils.cardMargin, AndroidUtils.dp(10f))
            val lisCard = CardView(this)
            rootLyt.addView(lisCard, params)
            lisCard.cardElevation = AndroidUtils.dp(1f).toFloat()
            lisCard.radius = ViewUtils.cardRadius
            lisCard.setCardBackgroundColor(theme.getColor("key_blockView"))

            val blackRv = RecyclerView(this)
            lisCard.addView(blackRv, ViewUtils.linearMatchWrap())

            blackRv.layoutManager = LinearLayoutManager(this)
            blackRv.addItemDecoration(SpaceItemDecoration(AndroidUtils.dp(70f)))

            adapter = PrivacyAccountAdapter(this)
            blackRv.adapter = adapter

            // The row callback passes the tapped account and its display name, and the name fills
            // the placeholder in the confirmation text; only the OK button goes on to remove().
            adapter.setListener { account, i, name ->
                val b = AlertDialog.Builder(this)
                val string = getString(R.string.remove_from_block)
                val msg = String.format(string, name)
                b.setMessage(msg)
                b.setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    remove(account.accountId)
                }
                b.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                dialog = b.create()
                dialog?.show()
            }
        }

        // The overload with no arguments loads from the server; the overload that takes an array
        // only replaces the adapter contents.
        setData()
    }

    private fun setData() {
        bag.add(
            NCPCore.getInstance().getAccount().requestGetPrivacy()
                .subscribe({
                    // Skips all UI work if the response arrives while the activity is finishing or
                    // already destroyed.
                    if (!isFinishing && !isDestroyed) {
                        // A null or empty blocked array shows an empty list without a second
                        // request for account details.
                        if (it.blocked?.isNotEmpty() == true) {
                            bag.add(
                                NCPCore.getInstance().getAccount().getAccounts(it.blocked ?: arrayOf())
                                    .subscribe(
                                        { MainApplication.runOnUIThread {
                                            setData(it.toTypedArray())
                                            progressDialog.dismiss()
                                        } },
                                        { MainApplication.runOnUIThread { setData(arrayOf())
                                            progressDialog.dismiss()
                                        } },
                                    )
                            )
                        } else {
                            setData(arrayOf())
                            progressDialog.dismiss()
                        }
                    }
                },{
                    // If the privacy request itself fails, the list is cleared rather than left as
                    // it was.
                    progressDialog.dismiss()
                    setData(arrayOf())
                })
        )
    }

    internal fun setData(accounts : Array<AccountObject>) {
        // The array is turned into a new list so the adapter receives a fresh instance to diff
        // against its current one.
        adapter.submitList(accounts.toList())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && data != null) {
            // A result without the account-id extra is ignored.
            val array = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS") ?: return
            if (array.size > 0) {
                // Skip the current user and accounts that are already in the list
                val accounts = array.filter {
                    // For example, if the picker returns [a, b, c], b is the signed-in account and
                    // c is already listed, only [a] is sent to add().
                    it != NCPCore.getInstance().currentAccount?.accountId
                            && adapter.currentList.none { account -> account.accountId == it }
                }
                if (accounts.isNotEmpty()) {
                    add(accounts.toTypedArray())
                }
            }
        }
    }

    private fun add(accountIds : Array<String>) {
        changed = true
        progressDialog.show()
        // The picked ids go in the action's second argument with type "ACCOUNT", and the array is
        // passed as requestSetPrivacy's first argument; remove() builds the same shape but passes
        // it as the second argument.
        val block = arrayOf(SetPrivacy.PrivacyAction(null, accountIds, null, "ACCOUNT"))
        bag.add(
            NCPCore.getInstance().getAccount().requestSetPrivacy(block,null)
                .subscribe({ _ ->
                    bag.add(
                        NCPCore.getInstance().getAccount().getAccounts(accountIds)
                            .subscribe(
                                {
                                    MainApplication.runOnUIThread {
                                        // currentList is copied before appending, and the new
                                        // accounts go at the end in the order getAccounts returned
                                        // them.
                                        val list = ArrayList(adapter.currentList)
                                        list.addAll(it)
                                        setData(list.toTypedArray())
                                        progressDialog.dismiss()
                                    }
                                },
                                {
                                    // If the lookup fails after the block has succeeded, only the
                                    // progress dialog is closed and the list is not updated.
                                    MainApplication.runOnUIThread { progressDialog.dismiss() }
                                })
                    )
                },
                    {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), false)
                    })
        )
    }

    private fun remove(accountId : String) {
        changed = true
        progressDialog.show()
        val unblock = arrayOf(SetPrivacy.PrivacyAction(null,  arrayOf(accountId), null, "ACCOUNT"))
        bag.add(
            NCPCore.getInstance().getAccount().requestSetPrivacy(null,unblock)
                .subscribe({ _ ->
                    val list = ArrayList(adapter.currentList)
                    // Only the first row with a matching id is dropped; if none matches, the
                    // unchanged list is submitted again.
                    val index = list.indexOfFirst { it.accountId == accountId }
                    if (index != -1) { list.removeAt(index) }
                    setData(list.toTypedArray())
                    progressDialog.dismiss()
                },
                    {
                        progressDialog.dismiss()
                        // On failure the list is not changed, and an error dialog is shown from
                        // the shared error string.
                        ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), false)
                    })
        )
    }

    override fun onBackPressed() {
        // Once something has changed, back goes through sendResult(), which finishes with
        // RESULT_OK instead of the default back handling.
        if (changed) {
            sendResult()
        } else {
            super.onBackPressed()
        }
    }

    private fun sendResult() {
        val intent = Intent()
        // When the activity is embedded in a parent activity, the result is set on that parent
        // instead of on this activity.
        if (parent == null) {
            setResult(Activity.RESULT_OK, intent)
        } else {
            parent.setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }
}
