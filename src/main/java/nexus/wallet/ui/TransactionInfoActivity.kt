/*
 * Shows one wallet transaction in a screen built entirely in code. Before launch, getInstance puts
 * the transaction in the companion's static field, and onCreate reads it. onCreate builds the
 * fixed parts (toolbar, status circle, title, subtitle and amount), then fills the container
 * dynamicContent by calling addMainInfo, addNoteInfo and addSummaryInfo in that order. Account
 * rows, counterparty names and avatars load later through Rx subscriptions kept in bag and
 * coroutines parented to avatarJobs, and onDestroy cancels both. Leaving by back or home reports
 * RESULT_OK to the caller.
 */
package nexus.wallet.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.getToolbarHeight
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.models.AccountObject
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.common.Transaction
import nexus.wallet.models.TransactionObject
import nexus.wallet.ui.views.AccountView
import nexus.wallet.ui.views.InfoView
import nexus.wallet.ui.views.InfoView2
import nexus.wallet.utils.Utils.Companion.dp
import nexus.wallet.utils.toFullDate

class TransactionInfoActivity : BaseActivity() {

    /**
     * The transaction is kept in a static field instead of the intent. getInstance must run before
     * the activity starts; without it onCreate closes the screen.
     */
    companion object {
        // The transaction to show is handed over here instead of through the intent.
        private lateinit var transaction: TransactionObject
        /**
         * True once getInstance has assigned the field. The field is never reset, so it stays true
         * for the rest of the process.
         */
        private val hasTransaction get() = ::transaction.isInitialized

        /**
         * Returns nothing. It stores the transaction first and then starts the activity, because
         * onCreate reads the field and would finish at once if it were still unset.
         */
        fun getInstance(
            activity: Activity,
            transaction: TransactionObject,
            requestCode: Int = 0
        ) {
            this.transaction = transaction
            val intent = Intent(activity, TransactionInfoActivity::class.java)
            // With SINGLE_TOP, an instance already on top is reused instead of recreated, so its
            // onCreate does not run again. In this class the rows are rebuilt only in onCreate and
            // in the update-event handler.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The default request code 0 is non-negative, so the caller still receives the result
            // that sendResult sets.
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Holds every Rx subscription the screen opens: account lookups, source lookups and the update
     * stream. clear() in onDestroy disposes them all.
     */
    private val bag = CompositeDisposable()

    /**
     * Parent job for each avatar coroutine. As a SupervisorJob, one failing load does not cancel
     * the others, and cancelling it in onDestroy stops them all.
     */
    private val avatarJobs = SupervisorJob()

    private lateinit var titleTv: TextView
    private lateinit var subTitleTv: TextView
    private lateinit var dynamicContent: LinearLayout

    private lateinit var fromView: AccountView
    private lateinit var toView: AccountView

    /**
     * Created in onCreate. addSummaryInfo sets its icon and circle colour from the state, and
     * showAvatar may later swap the icon for the counterparty's photo.
     */
    lateinit var statusImg: ImageView

    private lateinit var amountTv: TextView

    /**
     * Each label factory returns a new TextView on every call. A view can have only one parent,
     * and the rows are rebuilt after removeAllViews, so fresh views are needed each time. All
     * labels share 18sp text with 5dp vertical padding.
     */
    private fun getFromTv(): TextView {
        return TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setPadding(0, dp(5f), 0, dp(5f))
            text = getString(R.string.transferred_from)
            typeface = Theme.font_2
        }
    }

    private fun getToTv(): TextView {
        return TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setPadding(0, dp(5f), 0, dp(5f))
            text = getString(R.string.transferred_to)
            typeface = Theme.font_2
        }
    }

    private fun getSummaryTv(): TextView {
        return TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setPadding(0, dp(5f), 0, dp(5f))
            text = getString(R.string.summary)
            typeface = Theme.font_2
        }
    }

    private fun getNoteLabelTv(): TextView {
        return TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setPadding(0, dp(5f), 0, dp(5f))
            text = getString(R.string.note)
            typeface = Theme.font_2
        }
    }

    /**
     * Leaves the text empty for the caller to fill. The grey colour sets the note's value apart
     * from its black label.
     */
    private fun getNoteTv(): TextView {
        return TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Theme.getColor("key_greyColor"))
            setPadding(0, dp(5f), 0, dp(5f))
            typeface = Theme.font_2
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After the process was killed the field is empty again; with nothing to show, the screen closes.
        if (!hasTransaction) {
            finish()
            return
        }

        // 20dp, used both for the card's side and bottom padding and for the arguments to the card
        // background's getRect.
        val p20 = dp(20f)

        val rootView: LinearLayout = LinearLayout(this).apply {
            setBackgroundColor(Theme.getColor("key_primaryColor"))
            orientation = LinearLayout.VERTICAL
        }
        setContentView(rootView, ViewUtils.frameMatchMatch())

        val toolbar = Toolbar(this)
        // -1 is MATCH_PARENT width, so the toolbar spans the screen at the theme's toolbar height.
        rootView.addView(toolbar, ViewUtils.linearParams(-1, getToolbarHeight(this), 0f))
        setSupportActionBar(toolbar)
        setActivityTitle(getString(R.string.wallet), true)

        window.statusBarColor = Theme.getColor("key_primaryColor")
        toolbar.setBackgroundColor(Theme.getColor("key_primaryColor"))
        setBackButtonColor(Color.WHITE)
        toolbar.setTitleTextColor(Color.WHITE)

        val scroll = ScrollView(this).apply {
            isFillViewport = true
        }
        // Puts the scrolling area 40dp below the toolbar over the primary-colour background.
        val scLp = ViewUtils.linearMatchMatch().apply {
            topMargin = dp(40f)
        }
        rootView.addView(scroll, scLp)

        // The frame stacks two children. The white card is pushed down 60dp, and statusImg is
        // added afterwards, so it is drawn on top of the card wherever they overlap.
        val scrollContent = FrameLayout(this)
        scroll.addView(scrollContent, ViewUtils.frameMatchMatch())

        val contentLyt = LinearLayout(this).apply {
            // The 70dp top padding keeps the title below the area the status circle is drawn over.
            setPadding(p20, dp(70f), p20, p20)
        }
        val cLp = ViewUtils.frameMatchMatch().apply {
            topMargin = dp(60f)
        }
        scrollContent.addView(contentLyt, cLp)

        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.background =
            ViewUtils.getRect(Theme.getColor("key_whiteBackground"), p20, p20, 0, 0)

        statusImg = ImageView(this).apply {
            // Starts as a white tick on a grey circle. addSummaryInfo replaces both icon and
            // colour according to the state. The 37dp side padding shrinks the icon inside the
            // circle.
            setImageResource(R.drawable.ic_done)
            setColorFilter(Color.WHITE)
            setPadding(dp(37f), 0, dp(37f), 0)
            background = ViewUtils.getCircle(Color.GRAY)
        }
        // Centred horizontally at the top of the frame. The size values are passed as they are to
        // ViewUtils.frameParams.
        val sLp = ViewUtils.frameParams(130, 130).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        scrollContent.addView(statusImg, sLp)

        titleTv = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            gravity = Gravity.CENTER
            setTypeface(Theme.font_2, Typeface.BOLD)
        }
        contentLyt.addView(titleTv, ViewUtils.linearMatchWrap())

        subTitleTv = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            gravity = Gravity.CENTER
            typeface = Theme.font_2
        }
        contentLyt.addView(subTitleTv, ViewUtils.linearMatchWrap())

        amountTv = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
            setPadding(0, dp(5f), 0, dp(5f))
            setTextColor(Theme.getColor("key_rowTextBlack"))
            // Placeholder only. addMainInfo overwrites it with the formatted amount before the
            // screen is first drawn.
            text = "$0.00"
            gravity = Gravity.CENTER
            setTypeface(Theme.font_2, Typeface.BOLD)
        }
        contentLyt.addView(amountTv, ViewUtils.linearMatchWrap())

        // The only part cleared and refilled when the transaction updates. Title, subtitle, amount
        // and statusImg sit outside it and are overwritten instead.
        dynamicContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        contentLyt.addView(dynamicContent, ViewUtils.linearMatchWrap())



        // fromView and toView are created once and re-added on every rebuild. removeAllViews
        // detaches them first, which lets addView take them again without a parent conflict. Until
        // a lookup answers, they show the default logo with the arrow hidden.
        fromView = AccountView(this).apply {
            logoView.setImageResource(R.drawable.ic_tamos)
            arr.visibility = View.GONE
            background = ViewUtils.getRect(
                Theme.addTrans(Theme.getColor("key_greyColor"), 50),
                dp(8f)
            )
        }

        toView = AccountView(this).apply {
            logoView.setImageResource(R.drawable.ic_tamos)
            arr.visibility = View.GONE
            background = ViewUtils.getRect(
                Theme.addTrans(Theme.getColor("key_greyColor"), 50),
                dp(8f)
            )
        }

        // The call order fixes the vertical order: account rows first, then the note, then the
        // summary rows.
        addMainInfo()
        addNoteInfo()
        addSummaryInfo()


        // An update event of the shown transaction replaces it with the event's value and rebuilds
        // the rows. Events are moved to the UI thread because the views are touched.
        bag.add(getWalletKit(NCPCore.getInstance())
            .controller.transactionUpdateEvent.subscribe({

                runOnUiThread {
                    // Only events whose id matches the shown transaction pass. The assignment also
                    // replaces the static field, so later rebuilds use the new value. The alive
                    // check covers events posted to the UI thread after destruction began.
                    if (!isFinishing && !isDestroyed && it.transactionId == transaction.transactionId) {
                        transaction = it
                        val layout = dynamicContent
                        layout.removeAllViews()

                        addMainInfo()
                        addNoteInfo()
                        addSummaryInfo()
                    }
                }
            }, {

            }))
    }

    /**
     * Fetches one payer or payee record and fills accountView with it, using the amount taken from
     * the transaction rather than from the fetched data. Callers pass exactly one non-null
     * argument. If both were given, both requests would run and whichever answered last would win.
     * On error, the stack trace is printed and the view keeps its default logo.
     */
    private fun addPayedAccountInfo(
        accountView: AccountView,
        source: Transaction.SourceSelection.Source?,
        profileSource: Transaction.SourceSelection.ProfileSource?
    ) {
        if (source != null) {
            bag.add(getWalletKit(NCPCore.getInstance())
                .controller.sourceGet(source.ID).subscribe({
                    if (!isFinishing && !isDestroyed) {
                        // The source lookup delivers a pair whose two parts go to showData
                        // together with the source's amount.
                        accountView.showData(it.first, it.second, source.amount)
                    }
                }, {
                    it.printStackTrace()
                }))
        }

        if (profileSource != null) {
            bag.add(getWalletKit(NCPCore.getInstance())
                .controller.profileGetSource(profileSource.ID).subscribe({
                    if (!isFinishing && !isDestroyed) {
                        accountView.showData(it, profileSource.amount)
                    }
                }, {
                    it.printStackTrace()
                }))
        }
    }

    /**
     * Always sets the amount, then checks each description variant on its own, not as an else-if
     * chain. If several variants were non-null, each would add its rows and the later one's title
     * and subtitle would win, with invoice checked last. A variant whose inner description is null
     * adds nothing.
     */
    private fun addMainInfo() {
        amountTv.text = formattedAmount(
            transaction.amount,
            transaction.currency
        )

        // A top-up gets both a "from" and a "to" row, a fixed title, and the service name as
        // subtitle. Each side is filled from its profile source and/or its plain source.
        transaction.description.topup?.let {
            it.description?.let { desc ->
                dynamicContent.addView(getFromTv(), ViewUtils.linearMatchWrap())
                dynamicContent.addView(fromView, ViewUtils.linearMatchWrap())

                dynamicContent.addView(getToTv(), ViewUtils.linearMatchWrap())
                dynamicContent.addView(toView, ViewUtils.linearMatchWrap())

                titleTv.text = getText(R.string.topup)
                subTitleTv.text = desc.serviceName

                desc.debit.profileSource?.let {
                    addPayedAccountInfo(fromView, null, it)
                }

                desc.debit.source?.let {
                    addPayedAccountInfo(fromView, it, null)
                }

                desc.credit.profileSource?.let {
                    addPayedAccountInfo(toView, null, it)
                }

                desc.credit.source?.let {
                    addPayedAccountInfo(toView, it, null)
                }

            }
        }

        // A transfer gets only a "from" row. Its title and subtitle come from the other party,
        // found by a separate account lookup.
        transaction.description.transfer?.let {
            it.description?.let { desc ->
                dynamicContent.addView(getFromTv(), ViewUtils.linearMatchWrap())
                dynamicContent.addView(fromView, ViewUtils.linearMatchWrap())

                desc.source.profileSource?.let {
                    addPayedAccountInfo(fromView, null, it)
                }

                desc.source.source?.let {
                    addPayedAccountInfo(fromView, it, null)
                }


                // Direction is decided by comparing from with the current account id. Equal means
                // outgoing, so the recipient to is looked up; otherwise the sender from is looked
                // up. With no current account, the right side is null, so the transfer counts as
                // incoming unless from is null too.
                with(desc) {
                    val currentAccount = NCPCore.getInstance().currentAccount
                    if (from == currentAccount?.accountId) {
                        bag.add(getAccount(NCPCore.getInstance()).getAccount(to).subscribe({

                            if (!isDestroyed && !isFinishing) {
                                titleTv.text = it.displayName
                                subTitleTv.text = getString(R.string.outgoing_transfer)
                                showAvatar(it)
                            }

                        }, {
                            // When the lookup fails, the raw recipient id is shown as the title
                            // and no avatar is loaded, so statusImg keeps the status icon.
                            it.printStackTrace()
                            if (!isDestroyed && !isFinishing) {
                                titleTv.text = to.toString()
                                subTitleTv.text = getString(R.string.outgoing_transfer)
                            }
                        }))

                    } else {

                        bag.add(getAccount(NCPCore.getInstance()).getAccount(from).subscribe({
                            if (!isDestroyed && !isFinishing) {
                                titleTv.text = it.displayName
                                subTitleTv.text = getString(R.string.incoming_transfer)
                                showAvatar(it)
                            }

                        }, {
                            // Same fallback for incoming transfers: the sender's id replaces the
                            // missing display name.
                            it.printStackTrace()
                            if (!isDestroyed && !isFinishing) {
                                titleTv.text = from.toString()
                                subTitleTv.text = getString(R.string.incoming_transfer)
                            }
                        }))
                    }
                }
            }
        }

        // Sale and payment share one layout: a "from" row built from origin, with the product as
        // title and the service name as subtitle.
        transaction.description.sale?.let {
            it.description?.let { desc ->
                dynamicContent.addView(getFromTv(), ViewUtils.linearMatchWrap())
                dynamicContent.addView(fromView, ViewUtils.linearMatchWrap())

                desc.origin.profileSource?.let {
                    addPayedAccountInfo(fromView, null, it)
                }

                desc.origin.source?.let {
                    addPayedAccountInfo(fromView, it, null)
                }


                titleTv.text = desc.product
                subTitleTv.text = desc.serviceName
            }
        }

        transaction.description.payment?.let {
            it.description?.let { desc ->
                dynamicContent.addView(getFromTv(), ViewUtils.linearMatchWrap())
                dynamicContent.addView(fromView, ViewUtils.linearMatchWrap())

                desc.origin.profileSource?.let {
                    addPayedAccountInfo(fromView, null, it)
                }

                desc.origin.source?.let {
                    addPayedAccountInfo(fromView, it, null)
                }

                titleTv.text = desc.product
                subTitleTv.text = desc.serviceName
            }
        }

        // An invoice replaces the title with the literal "Invoice " plus the value's string form
        // and blanks the subtitle.
        transaction.description.invoice?.let {
            titleTv.text = "Invoice $it"
            subTitleTv.text = ""
        }
    }

    /**
     * Does nothing when the account has no remoteFileId. Otherwise it collects loadAvatar's stream
     * on the main thread, and every emitted path is drawn circle-cropped into statusImg, replacing
     * the status icon. Glide.with(activity) ties each request to this activity's lifecycle.
     */
    private fun showAvatar(account: AccountObject) {
        CoroutineScope(Dispatchers.Main + avatarJobs).launch {
            account.remoteFileId?.let {
                account.loadAvatar(true)
                    .collect { path ->
                        statusImg.setColorFilter(0)
                        // Dropping the 37dp side padding lets the photo fill the whole circle.
                        statusImg.setPadding(0, 0, 0, 0)
                        Glide.with(this@TransactionInfoActivity)
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .circleCrop()
                            .into(statusImg)
                    }
            }
        }
    }

    /**
     * Added only when note is non-null. An empty note still adds the label and an empty value row.
     */
    private fun addNoteInfo() {
        transaction.note?.let {
            dynamicContent.addView(getNoteLabelTv(), ViewUtils.linearMatchWrap())
            val noteTv = getNoteTv()
            dynamicContent.addView(noteTv, ViewUtils.linearMatchWrap())
            noteTv.text = it
        }
    }

    /**
     * The state string sets the status text, its colour, statusImg's icon and the circle colour.
     * "refunded", "reversed", "disputed" and "created" keep the default black. For example,
     * "pending" gives orange, the wait icon and the pending string. An unknown state gives empty
     * text and a black circle, and the icon stays as it was.
     */
    private fun addSummaryInfo() {
        dynamicContent.addView(getSummaryTv(), ViewUtils.linearMatchWrap())

        var statusColor = Theme.getColor("key_rowTextBlack")
        val statusStr = when (transaction.state) {
            "completed" -> {
                statusColor = resources.getColor(R.color.green)
                statusImg.setImageResource(R.drawable.ic_done)
                getString(R.string.completed)
            }
            "failed" -> {
                statusColor = Color.RED
                statusImg.setImageResource(R.drawable.ic_fail)
                getString(R.string.failed)
            }
            "refunded" -> {
                statusImg.setImageResource(R.drawable.ic_done)
                getString(R.string.refunded)
            }
            "pending" -> {
                statusColor = resources.getColor(R.color.orange)
                statusImg.setImageResource(R.drawable.wait_icon)
                getString(R.string.pending)
            }
            "rejected" -> {
                statusColor = Color.RED
                statusImg.setImageResource(R.drawable.ic_fail)
                getString(R.string.rejected)
            }
            "reversed" -> {
                statusImg.setImageResource(R.drawable.ic_done)
                getString(R.string.reversed)
            }
            "disputed" -> {
                statusImg.setImageResource(R.drawable.ic_done)
                getString(R.string.disputed)
            }
            "processing" -> {
                statusColor = resources.getColor(R.color.orange)
                statusImg.setImageResource(R.drawable.wait_icon)
                getString(R.string.processing)
            }
            "cancelled" -> {
                statusColor = Color.RED
                statusImg.setImageResource(R.drawable.ic_fail)
                getString(R.string.canceled)
            }
            "created" -> {
                statusImg.setImageResource(R.drawable.wait_icon)
                getString(R.string.created)
            }
            else -> {
                ""
            }
        }
        // Set after the when, so the circle always matches the chosen colour, including the black
        // default.
        statusImg.background = ViewUtils.getCircle(statusColor)

        dynamicContent.addView(InfoView2(
            ctx = this@TransactionInfoActivity,
            title = getString(R.string.status),
            info = statusStr,
            textColor = Theme.getColor("key_greyColor"),
            infoTextColor = statusColor
        ), ViewUtils.linearMatchWrap())

        // The date row appears only when createdAt is present. It is turned into a Long before
        // formatting as a full date.
        transaction.createdAt?.let {

            val dateStr = it.toLong().toFullDate()

            dynamicContent.addView(InfoView2(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.date_and_time),
                info = dateStr,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())
        }


        // One row per fee, each with the same "fee" title. A null list adds none.
        transaction.fees?.forEach { fee ->
            val feeStr = formattedAmount(fee.amount, fee.currency)
            dynamicContent.addView(InfoView2(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.fee),
                info = feeStr,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())
        }

        // Each conversion adds three rows: amounts, date and rate. The rate is formatted as an
        // amount in the target currency, the same as the converted amount.
        transaction.conversions?.forEach { conversion ->

            val originAmount = formattedAmount(
                conversion.originAmount,
                conversion.originCurrency
            )
            val conversionAmount = formattedAmount(
                conversion.amount,
                conversion.currency
            )
            val conversionRateAmount = formattedAmount(
                conversion.rate,
                conversion.currency
            )
            val conversionDate = conversion.date.toLong().toFullDate()

            // Shows the converted amount first and the origin amount second, separated by an
            // arrow.
            dynamicContent.addView(InfoView(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.conversion),
                info = "$conversionAmount -> $originAmount",
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())

            dynamicContent.addView(InfoView(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.conversion_date),
                info = conversionDate,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())

            dynamicContent.addView(InfoView2(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.conversion_rate),
                info = conversionRateAmount,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())
        }

        // Two rows per refund, amount and date. A null reason leaves the title as the label plus a
        // trailing space.
        transaction.refunds?.forEach { refund ->
            val refundAmountStr = formattedAmount(refund.amount, refund.currency)
            dynamicContent.addView(InfoView(
                ctx = this@TransactionInfoActivity,
                title = "${getString(R.string.refund)} ${refund.reason ?: ""}",
                info = refundAmountStr,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())

            dynamicContent.addView(InfoView2(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.refund_date),
                info = refund.date.toLong().toFullDate(),
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())
        }

        // Disputes follow the refund layout: a titled amount row with the optional reason, then a
        // date row.
        transaction.disputes?.forEach { dispute ->
            val disputeAmountStr = formattedAmount(dispute.amount, dispute.currency)
            dynamicContent.addView(InfoView(
                ctx = this@TransactionInfoActivity,
                title = "${getString(R.string.dispute)} ${dispute.reason ?: ""}",
                info = disputeAmountStr,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())

            dynamicContent.addView(InfoView2(
                ctx = this@TransactionInfoActivity,
                title = getString(R.string.dispute_date),
                info = dispute.date.toLong().toFullDate(),
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = Theme.getColor("key_rowTextBlack")
            ), ViewUtils.linearMatchWrap())
        }
    }

    /**
     * Disposing the subscriptions and cancelling the avatar jobs stops later view updates. The
     * alive checks in the callbacks cover work already posted to the UI thread. clear() keeps bag
     * usable, unlike dispose().
     */
    override fun onDestroy() {
        bag.clear()
        avatarJobs.cancel()
        super.onDestroy()
    }

    /**
     * For the toolbar's home arrow, the result is set and the screen finishes before the base
     * class also handles the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            sendResult()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The base back handling is not called. sendResult both sets the result and finishes the
     * activity.
     */
    override fun onBackPressed() {
        sendResult()
    }

    /**
     * parent is non-null only when this activity is embedded in another one, and then the result
     * is set on that parent instead. In both cases the result is RESULT_OK with an empty Intent.
     */
    private fun sendResult() {
        if (parent == null) {
            setResult(Activity.RESULT_OK, Intent())
        } else {
            parent.setResult(Activity.RESULT_OK, Intent())
        }
        this@TransactionInfoActivity.finish()
    }
}
