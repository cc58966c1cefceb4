/*
 * Shows a scrollable screen that lists the user's accounts and, when paying, further payment
 * methods, then returns the tapped entry to the calling screen. Callers start it through the
 * companion's getInstance. That call stores the profile and the source to skip in companion
 * fields, and it passes the selection mode as an intent extra. onCreate builds the layout in code
 * and starts two asynchronous loads. Each load filters its results by capability and excluded id,
 * then calls reloadViews to rebuild both lists. Tapping a card calls sendResult, which writes the
 * id, the mode and the originating list into the result and closes the screen.
 */
package nexus.wallet.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.views.AccountCardView
import nexus.wallet.utils.Utils

class SelectSourceActivity : BaseActivity() {

    companion object {

        /**
         * Keys of the result intent: RESULT_ID holds the chosen id, RESULT_TYPE holds
         * TYPE_PROFILE_SOURCE or TYPE_SOURCE as its value, and SELECT_TYPE carries the mode both
         * in and out.
         */
        const val RESULT_ID = "id"
        const val RESULT_TYPE = "type_profile"
        const val SELECT_TYPE = "select"
        const val TYPE_PROFILE_SOURCE = "type"
        const val TYPE_SOURCE = "type_source"

        /**
         * Modes travel as strings through name and are parsed back with valueOf, so renaming a
         * constant changes the extra's value.
         */
        enum class SelectionType {
            forTopup,
            forPay
        }

        /**
         * Kept in the companion rather than the intent, so the values are shared by every
         * instance, last only as long as the process, and are overwritten on each launch.
         */
        private var profile: ProfileObject? = null
        private var ignoreSource: ProfileSourceObject? = null

        /**
         * Must run before the activity is created, because both loads read ignoreSource when they
         * start. resultCode becomes the request code of startActivityForResult.
         */
        fun getInstance(
            activity: Activity,
            selectionType: SelectionType,
            profile : ProfileObject?,
            ignoreSource: ProfileSourceObject?,
            resultCode: Int
        ) {
            this.profile = profile
            val intent = Intent(activity, SelectSourceActivity::class.java)
            intent.putExtra(SELECT_TYPE, selectionType.name)
            this.ignoreSource = ignoreSource
            activity.startActivityForResult(intent, resultCode)
        }
    }

    private val bag = CompositeDisposable()
    private lateinit var selectionType: SelectionType

    private lateinit var profileSourcesLyt: LinearLayout
    private lateinit var sourcesLyt: LinearLayout
    private lateinit var additionalTv: TextView

    private val profileSources: ArrayList<ProfileSourceObject> = ArrayList()
    private var sources: List<Pair<Source, Descriptions>> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra falls back to forPay, while an unknown string makes valueOf throw
        // IllegalArgumentException.
        selectionType = intent.getStringExtra(SELECT_TYPE)?.let {
            SelectionType.valueOf(it)
        } ?: SelectionType.forPay

        setActivityTitle(
            if (selectionType == SelectionType.forPay) {
                getString(R.string.select_payment_method)
            } else {
                getString(R.string.choose_account_deposit)
            }, true
        )

        val scroll = NestedScrollView(this)
        // Lets the content stretch to full height when it is shorter than the screen.
        scroll.isFillViewport = true
        setContentView(scroll, ViewUtils.frameMatchMatch())

        val contentLyt = LinearLayout(this)
        scroll.addView(contentLyt, ViewUtils.frameMatchMatch())
        contentLyt.setBackgroundColor(Theme.getColor("key_mainBackground"))
        contentLyt.orientation = LinearLayout.VERTICAL


        val padding = Utils.dp(20f)
        contentLyt.setPadding(padding, padding, padding, padding)

        val accountsTv = TextView(this)
        contentLyt.addView(accountsTv, ViewUtils.linearMatchWrap())
        accountsTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        accountsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        accountsTv.setPadding(0, 0, 0, Utils.dp(10f))
        accountsTv.typeface = Theme.font_2
        accountsTv.text = getString(R.string.your_accounts)

        profileSourcesLyt = LinearLayout(this)
        profileSourcesLyt.orientation = LinearLayout.VERTICAL
        contentLyt.addView(profileSourcesLyt, ViewUtils.linearMatchWrap())

        additionalTv = TextView(this)
        contentLyt.addView(additionalTv, ViewUtils.linearMatchWrap())
        // Stays hidden until reloadViews finds at least one additional source.
        additionalTv.visibility = View.GONE
        additionalTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        additionalTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        additionalTv.setPadding(0, 0, 0, Utils.dp(10f))
        additionalTv.typeface = Theme.font_2
        additionalTv.text = getString(R.string.additional_methods)

        sourcesLyt = LinearLayout(this)
        sourcesLyt.orientation = LinearLayout.VERTICAL
        contentLyt.addView(sourcesLyt, ViewUtils.linearMatchWrap())

        // The two loads may finish in either order. Each completion rebuilds both lists from the
        // current fields, so whichever finishes last shows both.
        loadProfileSources()
        loadSources()

    }


    private fun loadProfileSources() {

        // Profile accounts are compared with the ignored source's id, but loadSources compares
        // general sources with its sourceId.
        val ignoreId = ignoreSource?.id

        bag.add(
            getWalletKit(NCPCore.getInstance())
                .controller.profileGetSources(
                    NCPCore.currentLanguage
                )
                .subscribe({ accounts ->

                    if(selectionType == SelectionType.forTopup) {
                        // Top-up keeps only accounts that can take credit. For example, with
                        // accounts a, b and c, where b is the ignored id and c lacks "credit",
                        // only a remains.
                        profileSources.addAll(
                            accounts.filter { it.id != ignoreId && it.source.capabilities.contains("credit")}
                        )
                    } else{
                        // Paying accepts an account that has either "charge" or "debit".
                        profileSources.addAll(
                            accounts.filter { it.id != ignoreId && (it.source.capabilities.contains("charge") || it.source.capabilities.contains("debit")) }
                        )
                    }


                    // Called directly from the subscriber, whereas loadSources wraps its call in
                    // runOnUiThread.
                    reloadViews()

                }, { e ->
                    Log.e("TAG", "onError: " + e.message)
                })
        )
    }

    private fun loadSources() {
        // Top-up loads no additional methods, so sources stays empty and its header stays hidden.
        if (selectionType == SelectionType.forPay) {
            bag.add(
                getWalletKit(NCPCore.getInstance())
                    .controller
                    .requestSourceGetAll(NCPCore.currentLanguage)
                    .subscribe({ result ->
                        sources = result.filter { pair ->
                            pair.first.type != "applePay" && pair.first.id != ignoreSource?.sourceId && (pair.first.capabilities.contains("charge") || pair.first.capabilities.contains("debit"))
                        }
                        // Posted to the UI thread because reloadViews changes views.
                        runOnUiThread { reloadViews() }
                    }) { err -> err.printStackTrace() }
            )
        }

    }


    private fun reloadViews() {

        // Skips rebuilding when a result arrives after the screen has closed.
        if (isFinishing || isDestroyed) {
            return
        }

        // Clearing first keeps rows from doubling when reloadViews runs a second time.
        profileSourcesLyt.removeAllViews()

        for (profileSource in profileSources) {

            val row = AccountCardView(this)
            val rLp = ViewUtils.linearMatchWrap()
            rLp.bottomMargin = Utils.dp(10f)

            profileSourcesLyt.addView(row, rLp)
            row.showData(profileSource)

            // Each listener captures its own loop item, so a tap returns the id of that card.
            row.setOnClickListener {
               sendResult(profileSource.id, TYPE_PROFILE_SOURCE)
            }
        }

        sourcesLyt.removeAllViews()
        if (sources.isEmpty()) {
            additionalTv.visibility = View.GONE
        } else {
            additionalTv.visibility = View.VISIBLE
            for (source in sources) {
                val row = AccountCardView(this)
                val rLp = ViewUtils.linearMatchWrap()
                rLp.bottomMargin = Utils.dp(10f)

                sourcesLyt.addView(row, rLp)
                row.showData(source.first, source.second)

                row.setOnClickListener {
                    sendResult(source.first.id, TYPE_SOURCE)
                }
            }
        }
    }

    /**
     * Also echoes the mode from the launching intent, so the caller can tell a top-up result from
     * a payment result.
     */
    private fun sendResult(id: String, type: String) {
        val data = Intent()
        data.putExtra(RESULT_ID, id)
        data.putExtra(SELECT_TYPE, intent.getStringExtra(SELECT_TYPE))
        data.putExtra(RESULT_TYPE, type)
        data.putExtra("", id)

        // An activity embedded in a parent hands its result to the parent; otherwise the result is
        // set on this activity, and finish delivers it.
        if (parent == null) {
            setResult(Activity.RESULT_OK, data)
        } else {
            parent.setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    override fun onDestroy() {
        // clear disposes pending subscriptions, so no load callback rebuilds views after
        // destruction.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Callback shape that pairs the selection mode with a profile source and a general source plus
     * its descriptions.
     */
    interface CardSelectViewControllerDelegate {
        fun cardSelected(
            selectionType: SelectionType,
            profileSource: ProfileSourceObject,
            source : Pair<Source, Descriptions>
        )
    }
}
