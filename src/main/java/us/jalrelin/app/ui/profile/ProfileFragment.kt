/*
 * Shows the signed-in user's profile screen: name, status, avatar, number, wallet balance and
 * verification state, plus rows for switching to other signed-in accounts. onCreateView builds a
 * ProfileLayout and calls loadAll, which clears the subscription bag, runs loadData(true) and then
 * showAccounts. loadData(true) registers the account, passport and wallet listeners and fetches
 * whatever is not cached yet. Rx subscriptions live in bag and are disposed on reload and in
 * onDestroy. Coroutines run the lookups on IO and switch to Main to touch views. Pull-to-refresh
 * asks the kits for fresh data and calls loadData(false), which reuses the cached objects and
 * keeps the existing listeners.
 */
package us.jalrelin.app.ui.profile

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.billing.getBillingKit
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.extentions.displayName
import nexus.core.extentions.internationalNumber
import nexus.core.models.AccountObject
import nexus.core.util.NotifyType
import nexus.core.util.formattedAmount
import nexus.passport.getPassportKit
import nexus.passport.methods.PassportManager.ApplicationStatus
import nexus.wallet.getWalletKit
import nexus.wallet.models.ProfileSourceObject

import us.jalrelin.app.MainApplication
import us.jalrelin.app.R
import us.jalrelin.app.getInstance
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.widgets.rows.RowAccountUser
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class ProfileFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var profileLayout: ProfileLayout
    /**
     * Cached current account. When it is set, loadData redraws from it instead of fetching, and
     * account change events replace it.
     */
    var accountObject: AccountObject? = null
    /**
     * Set by showBalance. While it is non-null, loadData skips profileGetSources, and onRefresh
     * uses its id to request a new balance.
     */
    var profileSource: ProfileSourceObject? = null
    /**
     * Holds every Rx subscription made here. Calling clear disposes them but leaves the bag usable
     * for the next loadData(true).
     */
    val bag = CompositeDisposable()

    /**
     * Each call builds a fresh layout. loadAll posts through activity?.runOnUiThread, so nothing
     * loads if the fragment has no activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        profileLayout = ProfileLayout(this)
        profileLayout.swipeRefreshLayout.setOnRefreshListener(this)
        loadAll()
        return profileLayout
    }

    /**
     * The account list is read on IO and the current account is removed by id. For example, with
     * three accounts, two of them other than the current one, the card ends up with two user rows,
     * two dividers and an add-account row.
     */
    private fun showAccounts() {
        profileLayout.accountsLyt.removeAllViews()
        val fragment = this
        CoroutineScope(Dispatchers.IO).launch {
            val accounts = nexus.core.NCPCore.accounts().filter { it.accountId != nexus.core.NCPCore.instance.currentAccount?.accountId }
            withContext(Dispatchers.Main) {
                if (accounts.isNotEmpty()) {
                    // The fragment may have been detached while the IO work ran, and
                    // requireContext would throw.
                    if (context == null) return@withContext
                    for (accountEntity in accounts) {
                        val userRow = RowAccountUser(fragment.requireContext())
                        profileLayout.accountsLyt.addView(userRow, ViewUtils.linearMatchWrap())
                        // Placeholder name until the account lookup emits and showData fills in
                        // the row.
                        userRow.nameTv.text = fragment.getString(R.string.user)
                        bag.add(getAccount(nexus.core.NCPCore.instance)
                                .getAccount(accountEntity.accountId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ userRow.showData(it) }, { Log.e(TAG, "showAccounts: ", it) }))

                        // The switch runs on the main thread between showing and dismissing the
                        // dialog. The app then restarts so every screen reads the new account.
                        userRow.setOnClickListener {
                            progressDialog.show()
                            nexus.core.NCPCore.instance.switchAccount(MainApplication.getInstance(), accountEntity, true)
                            progressDialog.dismiss()
                            AppUtils.restartApp(requireActivity())
                        }
                        val dv = View(activity)
                        // Full-width divider one pixel high, indented 70dp from the start.
                        val dvLp = ViewUtils.linearParams(-1, 1, 0f)
                        dvLp.setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                        profileLayout.accountsLyt.addView(dv, dvLp)
                        dv.setBackgroundColor(theme.getColor("key_dividerGrey"))
                    }

                    // Add-account row, appended after the other accounts. It is never reached when
                    // there are no other accounts, because the card is hidden in that case.
                    val userRow = RowAccountUser(fragment.requireContext())
                    profileLayout.accountsLyt.addView(userRow, ViewUtils.linearMatchWrap())
                    userRow.nameTv.text = getString(R.string.add_account)
                    userRow.avatar.image.setImageResource(R.drawable.ic_person_add)
                    userRow.avatar.image.setColorFilter(theme.getColor("key_primaryColor"))
                    userRow.setOnClickListener {
                        pushFragment(LoginFragment.getInstance(true))
                    }
                    profileLayout.accountsCard.visibility = View.VISIBLE
                } else {
                    profileLayout.accountsCard.visibility = View.GONE
                }
            }
        }
    }

    private fun loadData(reload: Boolean) {
        if (reload)
            // Disposes earlier subscriptions before re-registering, so a reload does not stack
            // duplicate listeners.
            bag.clear()
        // Event listeners are registered on first load or on a forced reload. A plain refresh
        // skips this, so listeners are not added twice.
        if (reload) {
            // Only change events whose accountId matches the current account update the cache and
            // redraw the screen.
            bag.add(getAccount(nexus.core.NCPCore.instance).getAccountChangeEvent()
                    .filter { it.accountId == nexus.core.NCPCore.instance.currentAccount?.accountId }
                    .subscribe({
                        activity?.runOnUiThread {
                            accountObject = it
                            showProfileData()
                        }
                    }, {}))
            bag.add(getPassportKit(nexus.core.NCPCore.instance).applicationUpdateEvent
                    .subscribe({
                        activity?.runOnUiThread {
                            showVerifyStatus()
                        }
                    }, {}))

            // Only the "primary" source is followed. Delete notifications pass the filter but are
            // ignored by the type check below.
            bag.add(getWalletKit(nexus.core.NCPCore.instance).getController().getProfileSourceUpdateEvent()
                    .filter { it.value.type == "primary" }
                    .subscribe({
                        activity?.runOnUiThread {
                            if (it.type == NotifyType.Update || it.type == NotifyType.Create)
                                showBalance(it.value)
                        }
                    }, {}))
        }
        // The account is fetched only once. Later changes arrive through the change event
        // registered above. On error the layout is cleared.
        if (accountObject == null) {
            bag.add(getAccount(nexus.core.NCPCore.instance).getCurrentAccount()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        accountObject = it
                        showProfileData()
                    }, {
                        activity?.runOnUiThread {
                            profileLayout.clearAccount()
                        }
                    }))
        } else {
            showProfileData()
        }

        // Shows the first source with type "primary". If none exists, profileSource stays null, so
        // the next load queries again.
        if (profileSource == null) {
            // Catches exceptions thrown while building the call. Errors delivered asynchronously
            // go to the error callback and are logged.
            try {
                bag.add(getWalletKit(nexus.core.NCPCore.instance).controller
                        .profileGetSources(nexus.core.NCPCore.currentLanguage)
                        .subscribe({
                            it.firstOrNull { source -> source.type == "primary" }?.run {
                                showBalance(this)
                            }
                        }, { Log.e(TAG, "loadData: " + it.message) }))

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        showVerifyStatus()
    }

    /**
     * Does nothing unless the current account has the SETTINGS_VERIFICATION permission. The status
     * is fetched on IO and shown only if the fragment is still attached.
     */
    private fun showVerifyStatus() {
        if (nexus.core.NCPCore.instance.currentAccount?.hasPermission("SETTINGS_VERIFICATION") == true) {
            CoroutineScope(Dispatchers.IO).launch {
                val status = getPassportKit(nexus.core.NCPCore.instance).controller.getMainAppStatus()
                withContext(Dispatchers.Main) {
                    if (!isDetached) {
                        showAppStatus(status)
                    }
                }
            }
        }

    }

    /**
     * With no custom status, a prompt shows in the primary colour. An emoji is prefixed with two
     * spaces. For example, an emoji with customStatus "Busy" gives the emoji, two spaces, then
     * "Busy". The emoji picker image is visible only when both the emoji and the status are empty.
     */
    private fun showProfileData() {
        activity?.runOnUiThread {
            var name = ""
            var number: String? = null
            accountObject?.let {
                name = String.displayName(it.firstName, it.lastName)

                var status = getString(R.string.set_custom_status)
                var maxLine = 1
                var color = theme.getColor("key_rowTextBlack")
                if (TextUtils.isEmpty(it.customStatus)) {
                    color = theme.getColor("key_primaryColor")
                } else {
                    status = it.customStatus!!
                }

                if (TextUtils.isEmpty(it.emoji) && TextUtils.isEmpty(it.customStatus)) {
                    profileLayout.emojiImg.visibility = View.VISIBLE
                } else {
                    profileLayout.emojiImg.visibility = View.GONE
                    status = "${if (TextUtils.isEmpty(it.emoji)) "" else "${it.emoji}  "}${status}"
                }
                profileLayout.statusTv.text = status
                profileLayout.statusTv.maxLines = maxLine
                profileLayout.statusTv.setTextColor(color)

                profileLayout.avatarView.showAvatar(it, true)

                number = it.primaryNumber?.internationalNumber()

                profileLayout.nameLyt.showCategory(it)
            }
            // The app name is used when the display name is blank, which includes the case where
            // accountObject is null. The number falls back to the no_number string.
            profileLayout.nameLyt.nameTv.apply {
                text = if (name.trim().isNotEmpty())
                    name
                else getString(R.string.app_name)
            }
            profileLayout.numberTv.text = number ?: getString(R.string.no_number)
        }
    }

    /**
     * The source is stored even without the SETTINGS_BALANCE permission, so onRefresh can still
     * request its balance.
     */
    private fun showBalance(profileSourceObject: ProfileSourceObject) {
        profileSource = profileSourceObject

        if (nexus.core.NCPCore.instance.currentAccount?.hasPermission("SETTINGS_BALANCE") == true) {
            activity?.runOnUiThread {
                // A null balance shows as "0.0".
                val balance = profileSourceObject.balance?.formattedAmount(profileSourceObject.currency)
                        ?: "0.0"
                profileLayout.balanceTv.text = balance
                profileLayout.balanceCard.visibility = View.VISIBLE
                // The add-balance button is hidden only when a capabilities list exists and lacks
                // "credit". A null source or null capabilities keep it visible.
                profileLayout.addBalance.visibility =
                        if (profileSourceObject.source?.capabilities?.contains("credit") == false)
                            View.GONE
                        else
                            View.VISIBLE
            }
        }
    }

    /**
     * Makes the verify row and its divider visible. A null status shows the generic verify_process
     * text. Other statuses get their text from AppUtils and a value colour chosen by group:
     * approved, neutral, pending and rejected. Any status not listed keeps its current colour.
     */
    internal fun showAppStatus(appStatus: ApplicationStatus? = null) {
        activity?.runOnUiThread {
            profileLayout.verifyRow.visibility = View.VISIBLE
            profileLayout.verDv.visibility = View.VISIBLE
            if (appStatus == null)
                profileLayout.verifyRow.setText(R.string.verify_process)
            else {
                profileLayout.verifyRow.setText(AppUtils.getAppStatusText(appStatus))
                when (appStatus) {
                    ApplicationStatus.APPROVED, ApplicationStatus.APPROVED_NEED_REVIEW -> profileLayout.verifyRow.valueTv.setTextColor(0xff00c575.toInt())
                    ApplicationStatus.NEW, ApplicationStatus.NOT_APPROVED_NEED_REVIEW, ApplicationStatus.ELIGIBLE -> profileLayout.verifyRow.valueTv.setTextColor(theme.getColor("key_textContentColor"))
                    ApplicationStatus.AMENDING, ApplicationStatus.PENDING_AMEND,
                    ApplicationStatus.PENDING, ApplicationStatus.REQUEST_MORE_DOCUMENTS -> profileLayout.verifyRow.valueTv.setTextColor(0xfff17e00.toInt())

                    ApplicationStatus.REJECTED -> profileLayout.verifyRow.valueTv.setTextColor(0xffff0000.toInt())
                    else -> {}
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the refresh spinner so it does not keep running while the screen is off.
        profileLayout.swipeRefreshLayout.isRefreshing = false
        profileLayout.destroyDrawingCache()
        profileLayout.clearAnimation()
    }

    override fun onRefresh() {
        // The spinner is stopped after 2000 ms whatever the requests return.
        MainApplication.runOnUIThread({
            profileLayout.swipeRefreshLayout.isRefreshing = false
        }, 2000)
        // The profile and plan requests are sent only when the network reports a connection. Their
        // results arrive through the listeners registered in loadData(true).
        if (nexus.core.NCPCore.instance.network.isConnected) {
            getAccount(nexus.core.NCPCore.instance).requestGetProfile(null)
            getBillingKit(nexus.core.NCPCore.instance).controller.updateProfilePlans(AndroidUtils.lang, true)
        }
        // The balance is requested only for a cached source whose capabilities include "balance".
        // The result comes back through the profile source update event.
        profileSource?.run {
            if (source?.capabilities?.contains("balance") == true)
                getWalletKit(nexus.core.NCPCore.instance).getController()
                        .requestGetBalance(id)

        }
        // Passing false keeps the existing listeners and does not clear the bag.
        loadData(false)
    }

    override fun onDestroy() {
        // Disposes all Rx subscriptions. The coroutines launched in showAccounts and
        // showVerifyStatus are not tied to this bag.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Used for the first load. The bag is cleared before loadData(true) and showAccounts rebuild
     * everything.
     */
    private fun loadAll() {
        activity?.runOnUiThread {
            bag.clear()
            loadData(true)
            showAccounts()
        }
    }

    companion object {
        const val TAG = "ProfileFragment"
    }
}
