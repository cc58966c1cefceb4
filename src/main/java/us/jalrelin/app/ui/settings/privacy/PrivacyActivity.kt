/*
 * Lets the user edit one privacy rule: who is allowed (ALL, CONTACTS, NOBODY or ENTITY) and, for
 * every type except PROFILE, a blacklist and a whitelist of accounts. The caller hands the rule to
 * getInstance, which parks it in a companion field before starting the screen. onCreate reads the
 * type from the intent, builds all views in code, then draws check marks and account lists from
 * that rule. Each tap or picker result sends a SetPrivacy request through the core account
 * controller; on success the handler edits the shared rule in place and redraws. Pressing back
 * after any request returns RESULT_OK, and the caller reads the edited rule object.
 */
package us.jalrelin.app.ui.settings.privacy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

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
import nexus.core.methods.account.GetPrivacy
import nexus.core.methods.account.SetPrivacy

import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowPrivacy
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class PrivacyActivity : BaseActivity() {

    private lateinit var rowAll: RowPrivacy
    private lateinit var rowContacts: RowPrivacy
    private lateinit var rowNobody: RowPrivacy
    private lateinit var rowEntity: RowPrivacy
    /**
     * Assigned only when privacyType is not PROFILE; reading either adapter for PROFILE would
     * throw, because lateinit properties throw when read before assignment.
     */
    private lateinit var blackAdapter: PrivacyAccountAdapter
    private lateinit var whiteAdapter: PrivacyAccountAdapter
    /**
     * Taken from the EXTRA_TYPE intent extra and sent as the type of every SetPrivacy action built
     * here.
     */
    private lateinit var privacyType: String
    /**
     * Request codes given to SelectContactActivity and matched in onActivityResult to pick the
     * target list, so the two values must differ.
     */
    private val SELECT_ACCOUNT_WHITE = 500
    private val SELECT_ACCOUNT_BLACK = 501
    /**
     * Display mirrors of the rule's lists, refilled by showWhites and showBlacks; removeIgnore
     * checks the blacklist mirror to choose its branch.
     */
    private val whitelist = ArrayList<String>()
    private val blacklist = ArrayList<String>()
    private val bag = CompositeDisposable()
    /**
     * Set as soon as any request is sent, even if it later fails; onBackPressed uses it to decide
     * whether to return RESULT_OK.
     */
    private var changed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p10 = AndroidUtils.dp(10f)
        val p20 = AndroidUtils.dp(20f)
        val typeface = AppUtils.getFont()
        // A missing type ends the screen at once; `return finish()` compiles because finish
        // returns Unit.
        privacyType = intent.getStringExtra(EXTRA_TYPE) ?: return finish()

        // The same resource becomes both the toolbar title and the header of the first card;
        // unknown types fall back to app_name.
        val title = when (privacyType) {
            "CALL" -> R.string.privacy_call_desc
            "PHONE" -> nexus.billing.R.string.phone_number
            "GROUP_INVITE" -> R.string.privacy_add_group_desc
            "PROFILE" -> R.string.who_can_find_my_profile
            "AVATAR" -> R.string.profile_photos
            "STATUS" -> R.string.last_seen_online
            "PAYMENT" -> R.string.privacy_payment_desc
            else -> R.string.app_name
        }
        setActivityTitle(getString(title), true)

        val scrollView = ScrollView(this)
        setContentView(scrollView)
        scrollView.setVerticalScrollBarEnabled(false)
        scrollView.setFillViewport(true)
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))

        val rootLyt = LinearLayout(this)
        rootLyt.orientation = LinearLayout.VERTICAL
        rootLyt.setBackgroundColor(theme.getColor("key_mainBackground"))
        rootLyt.setPadding(0, p10, 0, 0)
        scrollView.addView(rootLyt, ViewUtils.scrollMatchMatch())

        // One params object is shared by the blacklist and whitelist cards: top margin only,
        // unlike the allow card, which also has a bottom margin.
        val cardLp = ViewUtils.linearMatchWrap()
        cardLp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), 0)

        val allowCard = CardView(this)
        val params = ViewUtils.linearMatchWrap()
        params.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)
        rootLyt.addView(allowCard, params)
        allowCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        allowCard.radius = ViewUtils.getCardRadius()
        allowCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val allowLyt = LinearLayout(this)
        allowCard.addView(allowLyt, ViewUtils.frameMatchWrap())
        allowLyt.orientation = LinearLayout.VERTICAL

        val allowTv = TextView(this)
        allowLyt.addView(allowTv, ViewUtils.linearMatchWrap())
        allowTv.typeface = typeface
        allowTv.setText(title)
        allowTv.setTextColor(theme.getColor("key_primaryColor"))
        allowTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        allowTv.setPadding(p20, AndroidUtils.dp(5f), p20, 0)

        // Each of the four rows passes its fixed value to changeAllow; setAllowType later decides
        // which row shows its check mark.
        rowAll = RowPrivacy(this)
        rowAll.tvName.setText(R.string.all)
        rowAll.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        rowAll.image.visibility = View.GONE
        allowLyt.addView(rowAll, ViewUtils.linearMatchWrap())
        rowAll.setOnClickListener { changeAllow("ALL") }

        // One-pixel divider inset 20dp from the start; this single params object is reused for all
        // three dividers.
        val dvLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        dvLp.setMargins(p20, 0, 0, 0)
        val dvB = View(this)
        allowLyt.addView(dvB, dvLp)
        dvB.setBackgroundColor(theme.getColor("key_dividerGrey"))

        rowContacts = RowPrivacy(this)
        rowContacts.tvName.setText(R.string.contacts)
        rowContacts.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        rowContacts.image.visibility = View.GONE
        // PROFILE hides the Contacts row and the divider below it, leaving All, Nobody and
        // Organizations.
        rowContacts.visibility = if (privacyType == "PROFILE") View.GONE else View.VISIBLE
        allowLyt.addView(rowContacts, ViewUtils.linearMatchWrap())
        rowContacts.setOnClickListener { changeAllow("CONTACTS") }

        val dvC = View(this)
        allowLyt.addView(dvC, dvLp)
        dvC.visibility = if (privacyType == "PROFILE") View.GONE else View.VISIBLE
        dvC.setBackgroundColor(theme.getColor("key_dividerGrey"))

        rowNobody = RowPrivacy(this)
        rowNobody.tvName.setText(R.string.nobody)
        rowNobody.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        rowNobody.image.visibility = View.GONE
        allowLyt.addView(rowNobody, ViewUtils.linearMatchWrap())
        rowNobody.setOnClickListener { changeAllow("NOBODY") }

        val dvE = View(this)
        allowLyt.addView(dvE, dvLp)
        dvE.setBackgroundColor(theme.getColor("key_dividerGrey"))

        rowEntity = RowPrivacy(this)
        rowEntity.tvName.setText(R.string.organizations)
        rowEntity.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        rowEntity.image.visibility = View.GONE
        allowLyt.addView(rowEntity, ViewUtils.linearMatchWrap())
        rowEntity.setOnClickListener { changeAllow("ENTITY") }

        // The blacklist and whitelist sections exist only for non-PROFILE types, which is why
        // showBlacks and showWhites are guarded the same way below.
        if (privacyType != "PROFILE") {

            val blackCard = CardView(this)
            rootLyt.addView(blackCard, cardLp)
            blackCard.cardElevation = AndroidUtils.dp(1f).toFloat()
            blackCard.radius = ViewUtils.getCardRadius()
            blackCard.setCardBackgroundColor(theme.getColor("key_blockView"))

            val blackLyt = LinearLayout(this)
            blackCard.addView(blackLyt, ViewUtils.frameMatchWrap())
            blackLyt.orientation = LinearLayout.VERTICAL

            val blackTv = TextView(this)
            blackLyt.addView(blackTv, ViewUtils.linearMatchWrap())
            blackTv.typeface = typeface
            blackTv.setText(nexus.chatui.R.string.black_list)
            blackTv.setTextColor(theme.getColor("key_primaryColor"))
            blackTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            blackTv.setPadding(p20, AndroidUtils.dp(5f), p20, 0)

            val rowAddBlack = RowProfileItem(this)
            rowAddBlack.setName(R.string.add_user)
            rowAddBlack.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            rowAddBlack.image.setImageResource(R.drawable.ic_add_member)
            blackLyt.addView(rowAddBlack, ViewUtils.linearMatchWrap())
            // The picked account ids come back in onActivityResult under SELECT_ACCOUNT_BLACK and
            // are added through addIgnore(…, false).
            rowAddBlack.setOnClickListener {
                SelectContactActivity.getInstance(this, SelectContactActivity.Action.SelectAccounts, null, null, SELECT_ACCOUNT_BLACK)
            }

            val bl = View(this)
            blackLyt.addView(bl, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
            bl.setBackgroundColor(theme.getColor("key_dividerGrey"))
            bl.visibility = View.GONE

            val blackRv = RecyclerView(this)
            blackLyt.addView(blackRv, ViewUtils.linearMatchWrap())
            blackRv.layoutManager = LinearLayoutManager(this)
            blackRv.addItemDecoration(SpaceItemDecoration(AndroidUtils.dp(65f)))
            blackAdapter = PrivacyAccountAdapter(this)
            blackRv.adapter = blackAdapter
            // Tapping a listed account asks for confirmation with its name filled into the
            // message; OK removes it from the blacklist on the server (white = false).
            blackAdapter.setListener { account, _, name ->
                val b = AlertDialog.Builder(this)
                val msg = String.format(getString(R.string.ignore_dialog_desc), name)
                b.setMessage(msg)
                b.setPositiveButton(R.string.ok) { d, _ ->
                    d.dismiss()
                    removeIgnore(account.accountId, false)
                }
                b.setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
                // The dialog is kept in the activity's dialog property.
                dialog = b.create()
                dialog?.show()
            }

            val blackInfoTv = TextView(this)
            rootLyt.addView(blackInfoTv, ViewUtils.linearMatchWrap())
            blackInfoTv.typeface = typeface
            blackInfoTv.setText(R.string.privacy_main_desc)
            blackInfoTv.setTextColor(theme.getColor("key_greyColor"))
            blackInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            blackInfoTv.setPadding(ViewUtils.getDescPadding(), AndroidUtils.dp(5f), ViewUtils.getDescPadding(), p10)

            val whiteCard = CardView(this)
            rootLyt.addView(whiteCard, cardLp)
            whiteCard.cardElevation = AndroidUtils.dp(1f).toFloat()
            whiteCard.radius = ViewUtils.getCardRadius()
            whiteCard.setCardBackgroundColor(theme.getColor("key_blockView"))

            val exceptionLyt = LinearLayout(this)
            whiteCard.addView(exceptionLyt, ViewUtils.frameMatchWrap())
            exceptionLyt.orientation = LinearLayout.VERTICAL

            val whiteTv = TextView(this)
            exceptionLyt.addView(whiteTv, ViewUtils.linearMatchWrap())
            whiteTv.typeface = typeface
            whiteTv.setText(R.string.white_list)
            whiteTv.setTextColor(theme.getColor("key_primaryColor"))
            whiteTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            whiteTv.setPadding(p20, AndroidUtils.dp(5f), p20, 0)

            val rowAddWhite = RowProfileItem(this)
            rowAddWhite.setName(R.string.add_user)
            rowAddWhite.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            rowAddWhite.image.setImageResource(R.drawable.ic_add_member)
            exceptionLyt.addView(rowAddWhite, ViewUtils.linearMatchWrap())
            rowAddWhite.setOnClickListener {
                SelectContactActivity.getInstance(this, SelectContactActivity.Action.SelectAccounts, null, null, SELECT_ACCOUNT_WHITE)
            }

            val wl = View(this)
            exceptionLyt.addView(wl, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
            wl.setBackgroundColor(theme.getColor("key_dividerGrey"))
            wl.visibility = View.GONE

            val whiteRv = RecyclerView(this)
            exceptionLyt.addView(whiteRv, ViewUtils.linearMatchWrap())
            whiteRv.layoutManager = LinearLayoutManager(this)
            whiteRv.addItemDecoration(SpaceItemDecoration(AndroidUtils.dp(65f)))
            whiteAdapter = PrivacyAccountAdapter(this)
            whiteRv.adapter = whiteAdapter
            // Same confirmation flow as for the blacklist, but OK removes the account from the
            // whitelist (white = true).
            whiteAdapter.setListener { account, _, name ->
                val b = AlertDialog.Builder(this)
                val msg = String.format(getString(R.string.ignore_dialog_desc), name)
                b.setMessage(msg)
                b.setPositiveButton(R.string.ok) { d, _ ->
                    d.dismiss()
                    removeIgnore(account.accountId, true)
                }
                b.setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
                dialog = b.create()
                dialog?.show()
            }

            val whiteInfoTv = TextView(this)
            rootLyt.addView(whiteInfoTv, ViewUtils.linearMatchWrap())
            whiteInfoTv.typeface = typeface
            whiteInfoTv.setText(R.string.privacy_main_desc)
            whiteInfoTv.setTextColor(theme.getColor("key_greyColor"))
            whiteInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            whiteInfoTv.setPadding(ViewUtils.getDescPadding(), AndroidUtils.dp(5f), ViewUtils.getDescPadding(), p10)
        }
        // Runs only after every row exists, because setAllowType touches all four check views.
        setAllowType()
        if (privacyType != "PROFILE") {
            showBlacks()
            showWhites()
        }
    }

    /**
     * Shows exactly one check mark. A null rule, "ALL" or any unknown value falls to the else
     * branch and checks All; for example "ENTITY" shows only the Organizations check.
     */
    private fun setAllowType() {
        when (privacy?.visibility) {
            "NOBODY" -> {
                rowNobody.check.visibility = View.VISIBLE
                rowAll.check.visibility = View.GONE
                rowContacts.check.visibility = View.GONE
                rowEntity.check.visibility = View.GONE
            }
            "CONTACTS" -> {
                rowContacts.check.visibility = View.VISIBLE
                rowAll.check.visibility = View.GONE
                rowNobody.check.visibility = View.GONE
                rowEntity.check.visibility = View.GONE
            }
            "ENTITY" -> {
                rowEntity.check.visibility = View.VISIBLE
                rowAll.check.visibility = View.GONE
                rowContacts.check.visibility = View.GONE
                rowNobody.check.visibility = View.GONE
            }
            else -> {
                rowAll.check.visibility = View.VISIBLE
                rowContacts.check.visibility = View.GONE
                rowNobody.check.visibility = View.GONE
                rowEntity.check.visibility = View.GONE
            }
        }
    }

    /**
     * Copies the rule's whiteList into the mirror; a null rule or a null list gives an empty list.
     */
    private fun showWhites() {
        whitelist.clear()
        whitelist.addAll(privacy?.whiteList ?: arrayOf())
        showAccounts(whitelist, whiteAdapter)
    }

    private fun showBlacks() {
        blacklist.clear()
        blacklist.addAll(privacy?.blackList ?: arrayOf())
        showAccounts(blacklist, blackAdapter)
    }

    /**
     * A non-empty id list is resolved into account objects by an asynchronous core call, and the
     * result is submitted on the UI thread. An empty list is submitted directly with no request.
     * On error the message is only logged and the adapter keeps its previous content. The
     * subscription joins bag so onDestroy can dispose it.
     */
    private fun showAccounts(list: ArrayList<String>, adapter: PrivacyAccountAdapter) {
        if (list.size > 0) {
            val account = NCPCore.getInstance().getAccount()
            bag.add(account.getAccounts(list.toTypedArray()).subscribe({ accounts ->
                runOnUiThread { adapter.submitList(accounts) }
            }, { e -> Log.e("TAG", "onError: $e") }))
        } else adapter.submitList(emptyList())
    }

    private fun changeAllow(visibility: String) {
        // Nothing happens, and nothing is shown, when the value is already current or the core is
        // not connected.
        if (visibility != privacy?.visibility && AppUtils.isCoreConnected(this)) {
            changed = true
            progressDialog.show()
            // Only the visibility slot is filled; the two account-id slots stay null. Example:
            // current "ALL", tapping Contacts sends PrivacyAction(null, null, "CONTACTS", type).
            val add = arrayOf(SetPrivacy.PrivacyAction(null, null, visibility, privacyType))
            bag.add(NCPCore.getInstance().getAccount().requestSetPrivacy(add, null).subscribe({
                runOnUiThread {
                    progressDialog.dismiss()
                    // The shared rule changes only after the server accepts, so on failure the
                    // check mark stays on the old choice.
                    privacy?.visibility = visibility
                    setAllowType()
                    if (privacyType == "PROFILE")
                        // For PROFILE the profile is requested again after the change.
                        NCPCore.getInstance().getAccount().requestGetProfile(null)
                }
            }, {
                runOnUiThread {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), false)
                }
            }))
        }
    }

    /**
     * Adds the picked ids to the whitelist (first action slot) or the blacklist (second slot). The
     * request carries them as additions.
     */
    private fun addIgnore(accountIds: Array<String>, white: Boolean) {
        if (accountIds.isNotEmpty() && AppUtils.isCoreConnected(this)) {
            changed = true
            progressDialog.show()
            val action = when {
                white -> SetPrivacy.PrivacyAction(accountIds, null, null, privacyType)
                else -> SetPrivacy.PrivacyAction(null, accountIds, null, privacyType)
            }
            val add = arrayOf(action)
            bag.add(NCPCore.getInstance().getAccount().requestSetPrivacy(add, null).subscribe({
                progressDialog.dismiss()
                // These locals shadow the mirror fields; the mirrors are refreshed only through
                // showWhites and showBlacks once the rule has been updated.
                val whitelist = ArrayList(privacy?.whiteList?.toList() ?: emptyList())
                val blacklist = ArrayList(privacy?.blackList?.toList() ?: emptyList())
                var blackChanged = false
                var whiteChanged = false
                // Each id joins the target list if absent and leaves the other list. Example:
                // white = true, ids [a, b], whiteList [a], blackList [b] gives whiteList [a, b]
                // and blackList [], so both lists are redrawn.
                for (accountId in accountIds) {
                    if (white) {
                        if (!whitelist.contains(accountId)) {
                            whitelist.add(accountId)
                            whiteChanged = true
                        }
                        if (blacklist.contains(accountId)) {
                            blacklist.remove(accountId)
                            blackChanged = true
                        }
                    } else {
                        if (!blacklist.contains(accountId)) {
                            blacklist.add(accountId)
                            blackChanged = true
                        }
                        if (whitelist.contains(accountId)) {
                            whitelist.remove(accountId)
                            whiteChanged = true
                        }
                    }
                }
                // A list is written back to the rule and redrawn only when it actually changed.
                if (whiteChanged) {
                    privacy?.whiteList = whitelist.toTypedArray()
                    showWhites()
                }
                if (blackChanged) {
                    privacy?.blackList = blacklist.toTypedArray()
                    showBlacks()
                }

            }, {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), false)
            }))
        }
    }

    /**
     * Builds the same slot layout as addIgnore for a single id but sends it as a removal. Like
     * changeAllow, it does nothing when the core is not connected.
     */
    private fun removeIgnore(accountId: String, white: Boolean) {
        if (AppUtils.isCoreConnected(this)) {
            changed = true
            progressDialog.show()
            val action = when {
                white -> SetPrivacy.PrivacyAction(arrayOf(accountId), null, null, privacyType)
                else -> SetPrivacy.PrivacyAction(null, arrayOf(accountId), null, privacyType)
            }
            val remove = arrayOf(action)
            bag.add(NCPCore.getInstance().getAccount().requestSetPrivacy(null, remove).subscribe({
                progressDialog.dismiss()
                // The white branch removes the id from the rule's whitelist if present. Otherwise
                // removal happens only if the displayed blacklist mirror holds the id. When
                // neither applies, nothing is redrawn.
                when {
                    white -> {
                        val whitelist = ArrayList(privacy?.whiteList?.toList() ?: emptyList())
                        if (whitelist.contains(accountId)) {
                            whitelist.remove(accountId)
                            privacy?.whiteList = whitelist.toTypedArray()
                            showWhites()
                        }
                    }
                    blacklist.contains(accountId) -> {
                        val blacklist = ArrayList(privacy?.blackList?.toList() ?: emptyList())
                        blacklist.remove(accountId)
                        privacy?.blackList = blacklist.toTypedArray()
                        showBlacks()
                    }
                }
            }, {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), false)
            }))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with at least one id acts; other request codes are ignored.
        if (resultCode == RESULT_OK && data != null) {
            // The picker returns its selection as a string list under this key.
            val accountIds = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
            if (accountIds != null && accountIds.size > 0) {
                if (requestCode == SELECT_ACCOUNT_WHITE)
                    addIgnore(accountIds.toTypedArray(), true)
                else if (requestCode == SELECT_ACCOUNT_BLACK)
                    addIgnore(accountIds.toTypedArray(), false)
            }
        }
    }

    /**
     * After any sent request, the screen closes through sendResult with RESULT_OK. Otherwise
     * default back handling applies and the result stays the Activity default, RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (changed)
            sendResult()
        else
            super.onBackPressed()
    }

    /**
     * The returned intent is empty. The caller learns of edits through the rule object it passed
     * to getInstance, which this screen edited in place. When this activity is embedded in a
     * parent activity, the result is set on the parent.
     */
    private fun sendResult() {
        val intent = Intent()
        if (parent == null)
            setResult(RESULT_OK, intent)
        else
            parent.setResult(RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        // Disposes pending requests so their callbacks do not touch views after destruction.
        bag.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent key for the privacy type read in onCreate.
         */
        const val EXTRA_TYPE = "type"

        // Rule handed over by getInstance and edited in place by the opened screen.
        private var privacy: GetPrivacy.PrivacyRule? = null

        /**
         * Stores the rule before starting the activity so onCreate can read it. The companion
         * field holds one rule for all instances, so a later call replaces it. The result reaches
         * the caller's onActivityResult under reqCode.
         */
        @JvmStatic
        fun getInstance(
                context: Activity,
                privacyType: String,
                privacy: GetPrivacy.PrivacyRule?,
                reqCode: Int
        ) {
            val intent = Intent(context, PrivacyActivity::class.java)
            intent.putExtra(EXTRA_TYPE, privacyType)
            Companion.privacy = privacy
            context.startActivityForResult(intent, reqCode)
        }
    }
}
