/*
 * Builds a bottom sheet that shows one wallet transaction: a header, a round status badge over a
 * white card, a title, a subtitle and the amount, then a rebuildable section with account rows,
 * the note and summary rows. The constructor builds the fixed view tree once, then fills the
 * rebuildable section by calling addMainInfo, addNoteInfo and addSummaryInfo in that order. The
 * same three calls run again whenever the wallet controller emits an update whose transaction id
 * matches. Account and source lookups are RxJava subscriptions kept in one CompositeDisposable,
 * and avatar loads are coroutines under one SupervisorJob; their callbacks check isLive() before
 * touching views. show() displays the sheet, and close() disposes both groups and then runs the
 * optional callback.
 */
package nexus.wallet.ui.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import nexus.wallet.R
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.ViewUtils.frameMatchMatch
import nexus.appui.utils.ViewUtils.frameMatchWrap
import nexus.appui.utils.ViewUtils.frameParams
import nexus.appui.utils.ViewUtils.frameWrapWrap
import nexus.appui.utils.ViewUtils.getCircle
import nexus.appui.utils.ViewUtils.getRect
import nexus.appui.utils.ViewUtils.linearMatchMatch
import nexus.appui.utils.ViewUtils.linearMatchWrap
import nexus.appui.utils.ViewUtils.selectableBorderlessId
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.models.AccountObject
import nexus.core.util.formattedAmount
import nexus.wallet.getWalletKit
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Dispute
import nexus.wallet.common.Fee
import nexus.wallet.common.Refund
import nexus.wallet.common.Source
import nexus.wallet.common.Transaction
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import nexus.wallet.ui.views.AccountView
import nexus.wallet.ui.views.InfoView
import nexus.wallet.ui.views.InfoView2
import nexus.wallet.utils.Utils
import nexus.wallet.utils.toFullDate

/**
 * Holds the activity used for every view, string and colour lookup, and the transaction being
 * shown; transaction is a var because matching update events replace it before the section is
 * rebuilt.
 */
class TransactionViewDialog(val activity: Activity, var transaction: TransactionObject) :
    BaseDialog() {
    private val progressDialog = ViewUtils.getProgressDialog(activity)
    /**
     * Set by show() and run at the end of close(), after teardown; when null, closing runs nothing
     * extra.
     */
    private var runnable: Runnable? = null
    /**
     * Collects every Rx subscription made here, including the update-event stream; close() clears
     * it, which disposes them all so late results can no longer reach the views.
     */
    private val bag = CompositeDisposable()
    /**
     * Parent of every avatar coroutine. As a SupervisorJob, one failing avatar load does not
     * cancel the others, and cancelChildren() in close() stops them while leaving the job usable.
     */
    private val avatarJobs = SupervisorJob()
    /**
     * Nullable, but it is only assigned here, so isLive() in practice depends on isShowing.
     */
    private var bottomDialog: BottomSheetDialog? = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)
    /**
     * Assigned twice in init; after the second assignment this field refers to the centered title
     * inside the card.
     */
    private lateinit var titleTv: TextView
    /**
     * Round badge whose icon and background colour follow the transaction state in addSummaryInfo;
     * showAvatar may replace its image with a profile photo.
     */
    internal lateinit var statusImg: ImageView
    private lateinit var subTitleTv: TextView
    private lateinit var amountTv: TextView
    /**
     * The only container that is emptied and refilled on updates; everything added by the three
     * add methods goes here.
     */
    private lateinit var dynamicContent: LinearLayout
    /**
     * fromView and toView are created once and added to dynamicContent again on each rebuild;
     * removeAllViews() detaches them first, so re-adding them does not fail because they already
     * have a parent.
     */
    private lateinit var fromView: AccountView
    private lateinit var toView: AccountView

    init {
        // Changes the soft-input mode of the host activity's window as well as the sheet's own
        // window; close() does not restore it.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Pixel value of 20dp, reused for the side and bottom paddings and the card's corner
        // radii.
        val p20 = Theme.dp(20f)

        val rootView = LinearLayout(activity)
        rootView.background =
            getRect(
                Theme.getColor("key_primaryColor"),
                Theme.dp(15f), Theme.dp(15f), 0, 0
            )
        rootView.orientation = LinearLayout.VERTICAL


        val headLyt = FrameLayout(activity)
        rootView.addView(headLyt, frameMatchWrap())
        headLyt.setPadding(p20, Theme.dp(15f), p20, Theme.dp(15f))
        headLyt.background =
            getRect(
                Theme.getColor("key_primaryColor"),
                Theme.dp(15f), Theme.dp(15f), 0, 0
            )
        titleTv = TextView(activity)
        headLyt.addView(titleTv, frameWrapWrap(Gravity.END))
        titleTv.typeface = Theme.font_2
        titleTv.setTypeface(titleTv.typeface, Typeface.BOLD)
        titleTv.setTextColor(Color.WHITE)
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        val closeBtn = ImageView(activity)
        headLyt.addView(closeBtn, frameParams(30, 30, Gravity.END))
        closeBtn.setImageResource(R.drawable.ic_close)
        closeBtn.setBackgroundResource(selectableBorderlessId(activity))
        closeBtn.setColorFilter(Color.WHITE)
        // The close button goes through the same exit path as a back press and a swipe-down
        // dismissal.
        closeBtn.setOnClickListener { close() }

        val scroll = ScrollView(activity)
        // isFillViewport stretches the content to at least the visible height, so the white card
        // reaches the bottom even when the content is short.
        scroll.isFillViewport = true
        val scLp = linearMatchMatch()
        scLp.topMargin = Utils.dp(40f)
        rootView.addView(scroll, scLp)

        // A FrameLayout, so statusImg, which is added after contentLyt, is drawn on top of the
        // card. The card's 60dp top margin leaves room for the part of the badge above the card,
        // and its 70dp top padding keeps the title below the badge.
        val scrollContent = FrameLayout(activity)
        scroll.addView(scrollContent, frameMatchMatch())

        val contentLyt = LinearLayout(activity)
        contentLyt.setPadding(p20, Utils.dp(70f), p20, p20)
        val cLp = frameMatchMatch()
        cLp.topMargin = Utils.dp(60f)
        scrollContent.addView(contentLyt, cLp)
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.background =
            getRect(
                Theme.getColor("key_whiteBackground"),
                p20, p20, 0, 0
            )

        // Starts as a done icon on a grey circle; addSummaryInfo sets the real icon and colour
        // during the first build.
        statusImg = ImageView(activity)
        statusImg.setImageResource(R.drawable.ic_done)
        statusImg.setColorFilter(Color.WHITE)
        // The 37dp side padding shrinks the icon inside the circle. showAvatar resets the padding
        // to zero so that a photo fills the badge.
        statusImg.setPadding(Utils.dp(37f), 0, Utils.dp(37f), 0)
        statusImg.background = getCircle(Color.GRAY)
        val sLp = frameParams(130, 130)
        sLp.gravity = Gravity.CENTER_HORIZONTAL
        scrollContent.addView(statusImg, sLp)

        // From here on every title update goes to this centered card title; the header TextView
        // created above is no longer held by any field.
        titleTv = TextView(activity)
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        titleTv.gravity = Gravity.CENTER
        titleTv.typeface = Theme.font_2
        titleTv.setTypeface(titleTv.typeface, Typeface.BOLD)
        contentLyt.addView(titleTv, linearMatchWrap())

        subTitleTv = TextView(activity)
        subTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        subTitleTv.setTextColor(Theme.getColor("key_greyColor"))
        subTitleTv.gravity = Gravity.CENTER
        subTitleTv.typeface = Theme.font_2
        contentLyt.addView(subTitleTv, linearMatchWrap())

        amountTv = TextView(activity)
        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
        amountTv.setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
        amountTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        // Placeholder text; addMainInfo replaces it with the formatted transaction amount.
        amountTv.text = "$0.00"
        amountTv.gravity = Gravity.CENTER
        amountTv.typeface = Theme.font_2
        amountTv.setTypeface(amountTv.typeface, Typeface.BOLD)
        contentLyt.addView(amountTv, linearMatchWrap())


        dynamicContent = LinearLayout(activity)
        dynamicContent.orientation = LinearLayout.VERTICAL
        contentLyt.addView(dynamicContent, linearMatchWrap())

        fromView = AccountView(activity)
        // Generic logo and a hidden arrow until a source lookup calls showData on the view.
        fromView.logoView.setImageResource(R.drawable.ic_tamos)
        fromView.arr.visibility = View.GONE
        fromView.background =
            getRect(
                Theme.addTrans(Theme.getColor("key_greyColor"), 50),
                Utils.dp(8f)
            )

        toView = AccountView(activity)
        toView.logoView.setImageResource(R.drawable.ic_tamos)
        toView.arr.visibility = View.GONE
        toView.background =
            getRect(Theme.addTrans(Theme.getColor("key_greyColor"), 50),
                Utils.dp(8f)
            )

        // Each method appends to dynamicContent, so this call order is also the top-to-bottom
        // order of the rows: accounts, then the note, then the summary.
        addMainInfo()
        addNoteInfo()
        addSummaryInfo()

        // The handler moves to the UI thread before touching views. The error handler is empty, so
        // a stream error ends updates for this dialog without any sign.
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller.transactionUpdateEvent.subscribe(
                { t: TransactionObject ->
                    activity.runOnUiThread(Runnable {
                        // Ignores updates for other transactions and any that arrive before show()
                        // or after the sheet is dismissed.
                        if (isLive() && t.transactionId == transaction.transactionId) {
                            transaction = t
                            // Clearing first keeps rows from being duplicated. Lookups started by
                            // the previous build stay in bag and may still write into the reused
                            // fromView and toView.
                            dynamicContent.removeAllViews()
                            addMainInfo()
                            addNoteInfo()
                            addSummaryInfo()
                        }
                    })
                }) { _: Throwable? -> }
        )

        bottomDialog?.setContentView(rootView, frameMatchWrap())
        // Routes the back button to close() and does not use the dialog's default cancel path.
        bottomDialog?.onBackPressedDispatcher?.addCallback(object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                close()
            }

        })
        // Together with close() this gives a two-pass exit. For example, a tap on close calls
        // close(); the sheet is showing, so it is dismissed and the method returns; the dismiss
        // listener then calls close() again, the sheet is no longer showing, and teardown runs. A
        // swipe-down dismissal enters directly at the second pass.
        bottomDialog?.setOnDismissListener { close() }

    }

    /**
     * Guard for asynchronous callbacks: it is false before show() and after dismissal, so results
     * that arrive late do not write into a hidden sheet.
     */
    private fun isLive(): Boolean {
        return bottomDialog != null && bottomDialog!!.isShowing
    }

    /**
     * Every row builder returns a new TextView because dynamicContent is rebuilt and a view cannot
     * be added to two parents; the label builders differ only in their string.
     */
    private fun getFromTv(): TextView {
        val t = TextView(activity)
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        t.setTextColor(Theme.getColor("key_rowTextBlack"))
        t.setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
        t.text = activity.getString(R.string.transferred_from)
        t.typeface = Theme.font_2
        return t
    }

    private fun getToTv(): TextView {
        val t = TextView(activity)
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        t.setTextColor(Theme.getColor("key_rowTextBlack"))
        t.setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
        t.text = activity.getString(R.string.transferred_to)
        t.typeface = Theme.font_2
        return t
    }

    private fun getSummaryTv(): TextView {
        val t = TextView(activity)
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        t.setTextColor(Theme.getColor("key_rowTextBlack"))
        t.setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
        t.text = activity.getString(R.string.summary)
        t.typeface = Theme.font_2
        return t
    }

    private fun getNoteLabelTv(): TextView {
        val t = TextView(activity)
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        t.setTextColor(Theme.getColor("key_rowTextBlack"))
        t.setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
        t.text = activity.getString(R.string.note)
        t.typeface = Theme.font_2
        return t
    }

    /**
     * Value text for the note, in grey; the caller sets the text after adding it.
     */
    private fun getNoteTv(): TextView {
        val t = TextView(activity)
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        t.setTextColor(Theme.getColor("key_greyColor"))
        t.setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
        t.typeface = Theme.font_2
        return t
    }

    /**
     * Fills one AccountView from either a source id or a profile-source id; callers pass exactly
     * one of the two as non-null. Failures on the source path are logged, while failures on the
     * profile path are ignored and leave the view showing its default logo.
     */
    private fun addPayedAccountInfo(
        accountView: AccountView,
        source: Transaction.SourceSelection.Source?,
        profileSource: Transaction.SourceSelection.ProfileSource?
    ) {
        if (source != null) {
            bag.add(
                getWalletKit(NCPCore.getInstance()).controller.sourceGet(source.ID)
                    .subscribe({ result: Pair<Source, Descriptions> ->
                        if (isLive()) {
                            result.let {
                                // Shows the fetched source with its descriptions and the amount
                                // taken from it in this transaction.
                                accountView.showData(it.first, it.second, source.amount)
                            }
                        }
                    }) { err ->
                        err.printStackTrace()
                    }
            )
        }

        if (profileSource != null) {
            bag.add(
                getWalletKit(NCPCore.getInstance()).controller.profileGetSource(profileSource.ID)
                    .subscribe({ t: ProfileSourceObject->
                        if(isLive()){
                            accountView.showData(
                                t,
                                profileSource.amount
                            )
                        }
                    }) {}
            )
        }

    }

    /**
     * Sets the amount, then checks each description kind in a separate if rather than an else-if
     * chain. When more than one kind is present, the later blocks overwrite the title and
     * subtitle, and the invoice block runs last.
     */
    private fun addMainInfo() {
        amountTv.text = formattedAmount(
            transaction.amount, transaction.currency
        )
        // A top-up is the only kind that shows both a sender and a receiver.
        if (transaction.description.topup != null) {
            val desc = transaction.description.topup?.description
            if (desc != null) {
                dynamicContent.addView(getFromTv(), linearMatchWrap())
                dynamicContent.addView(fromView, linearMatchWrap())

                dynamicContent.addView(getToTv(), linearMatchWrap())
                dynamicContent.addView(toView, linearMatchWrap())

                titleTv.text = activity.getString(R.string.topup)
                subTitleTv.text = desc.serviceName

                // The debit side fills fromView and the credit side fills toView. If both the
                // profile source and the source are set, two lookups race for the same view and
                // whichever result arrives last is shown.
                if (desc.debit.profileSource != null) {
                    addPayedAccountInfo(fromView, null, desc.debit.profileSource)
                }
                if (desc.debit.source != null) {
                    addPayedAccountInfo(fromView, desc.debit.source, null)
                }

                if (desc.credit.profileSource != null) {
                    addPayedAccountInfo(toView, null, desc.credit.profileSource)
                }
                if (desc.credit.source != null) {
                    addPayedAccountInfo(toView, desc.credit.source, null)
                }
            }
        }
        // A transfer shows only the sending account; the title becomes the other party's display
        // name.
        if (transaction.description.transfer != null) {
            val desc = transaction.description.transfer?.description
            if (desc != null) {
                dynamicContent.addView(getFromTv(), linearMatchWrap())
                dynamicContent.addView(fromView, linearMatchWrap())

                if (desc.source.profileSource != null) {
                    addPayedAccountInfo(fromView, null, desc.source.profileSource)
                }
                if (desc.source.source != null) {
                    addPayedAccountInfo(fromView, desc.source.source, null)
                }

                // The direction is chosen by comparing from with the signed-in account. For
                // example, with current account "A", from "A" and to "B", the transfer is outgoing
                // and "B" is looked up. With no current account the comparison is against null, so
                // the transfer counts as incoming unless from is also null.
                val from = desc.from
                var to = desc.to

                if (from == NCPCore.getInstance().currentAccount?.accountId) {
                    bag.add(
                        NCPCore.getInstance().getAccount().getAccount(to)
                            .subscribe({ t: AccountObject? ->
                                if (isLive()) {
                                    // A null account result leaves the title empty, and no avatar
                                    // is loaded.
                                    titleTv.text = t?.displayName
                                    subTitleTv.text =
                                        activity.getString(R.string.outgoing_transfer)

                                    t?.let { showAvatar(it)  }

                                }
                            }) {
                                // If the lookup fails, the raw counterpart id is shown as the
                                // title so the header is not left blank.
                                it.printStackTrace()
                                if (isLive()) {
                                    titleTv.text = to
                                    subTitleTv.text = activity.getString(R.string.outgoing_transfer)
                                }
                            })
                } else {
                    bag.add(
                        NCPCore.getInstance().getAccount().getAccount(from)
                            .subscribe({ t: AccountObject? ->
                                if (isLive()) {
                                    titleTv.text = t?.displayName
                                    subTitleTv.text =
                                        activity.getString(R.string.incoming_transfer)

                                    t?.let { showAvatar(it) }
                                }
                            }) {
                                it.printStackTrace()
                                if (isLive()) {
                                    titleTv.text = from
                                    subTitleTv.text = activity.getString(R.string.incoming_transfer)
                                }
                            })

                }

            }
        }
        // Sales and payments are displayed the same way: the origin account goes in fromView, the
        // product becomes the title and the service name becomes the subtitle.
        if (transaction.description.sale != null) {
            val desc = transaction.description.sale?.description
            if (desc != null) {
                dynamicContent.addView(getFromTv(), linearMatchWrap())
                dynamicContent.addView(fromView, linearMatchWrap())

                if (desc.origin.profileSource != null) {
                    addPayedAccountInfo(fromView, null, desc.origin.profileSource)
                }
                if (desc.origin.source != null) {
                    addPayedAccountInfo(fromView, desc.origin.source, null)
                }

                titleTv.text = desc.product
                subTitleTv.text = desc.serviceName
            }
        }
        if (transaction.description.payment != null) {
            val desc = transaction.description.payment?.description
            if (desc != null) {
                dynamicContent.addView(getFromTv(), linearMatchWrap())
                dynamicContent.addView(fromView, linearMatchWrap())
                if (desc.origin.profileSource != null) {
                    addPayedAccountInfo(fromView, null, desc.origin.profileSource)
                }

                if (desc.origin.source != null) {
                    addPayedAccountInfo(fromView, desc.origin.source, null)
                }

                titleTv.text = desc.product
                subTitleTv.text = desc.serviceName
            }
        }
        // Invoices add no account rows; the title is "Invoice " followed by the id, and the
        // subtitle is cleared.
        if (transaction.description.invoice != null) {
            val invoce = transaction.description.invoice
            if (invoce != null) {
                titleTv.text = "Invoice " + invoce.id
                subTitleTv.text = ""
            }
        }
    }

    /**
     * Loads a profile photo into the status badge, but only when the account has a remote file id.
     * Each call creates a new scope on the main dispatcher whose parent is avatarJobs, so close()
     * cancels all of them. Every file emitted by the flow is loaded again through Glide with a
     * circle crop, and the tint and padding are removed so the photo shows unaltered.
     */
    private fun showAvatar(
        account: AccountObject
    ) {
        CoroutineScope(Dispatchers.Main + avatarJobs).launch {
            if (account.remoteFileId != null) {
                account.loadAvatar(
                    true
                ).collect { file ->
                    statusImg.setColorFilter(Color.TRANSPARENT)
                    statusImg.setPadding(0, 0, 0, 0)
                    Glide.with(activity)
                        .load(file)
                        .diskCacheStrategy(
                            DiskCacheStrategy.AUTOMATIC
                        )
                        .circleCrop()
                        .into(statusImg)
                }
            }
        }

    }

    /**
     * Adds a label and value pair only when a note exists; an empty string still produces both
     * rows.
     */
    private fun addNoteInfo() {
        val note = transaction.note
        if (note != null) {
            val noteTv = getNoteTv()
            dynamicContent.addView(getNoteLabelTv(), linearMatchWrap())
            dynamicContent.addView(noteTv, linearMatchWrap())
            noteTv.text = note
        }
    }

    /**
     * Maps the state string to a label, a colour and a badge icon. For example, "failed" gives a
     * red label, the fail icon and a red badge. "refunded", "reversed", "disputed" and "created"
     * keep the default text colour. An unknown state gives an empty label in the default colour
     * and leaves the icon from the previous build.
     */
    private fun addSummaryInfo() {
        dynamicContent.addView(getSummaryTv(), linearMatchWrap())

        var status = ""
        var statusColor = Theme.getColor("key_rowTextBlack")

        when (transaction.state) {
            "completed" -> {
                status = activity.getString(R.string.completed)
                statusColor = ContextCompat.getColor(activity, R.color.green)
                statusImg.setImageResource(R.drawable.ic_done)
            }

            "failed" -> {
                status = activity.getString(R.string.failed)
                statusColor = Color.RED
                statusImg.setImageResource(R.drawable.ic_fail)
            }

            "refunded" -> {
                status = activity.getString(R.string.refunded)
                statusImg.setImageResource(R.drawable.ic_done)
            }

            "pending" -> {
                status = activity.getString(R.string.pending)
                statusColor = ContextCompat.getColor(activity, R.color.orange)
                statusImg.setImageResource(R.drawable.wait_icon)
            }

            "rejected" -> {
                status = activity.getString(R.string.rejected)
                statusColor = Color.RED
                statusImg.setImageResource(R.drawable.ic_fail)
            }

            "reversed" -> {
                status = activity.getString(R.string.reversed)
                statusImg.setImageResource(R.drawable.ic_done)
            }

            "disputed" -> {
                status = activity.getString(R.string.disputed)
                statusImg.setImageResource(R.drawable.ic_done)
            }

            "processing" -> {
                status = activity.getString(R.string.processing)
                statusColor = ContextCompat.getColor(activity, R.color.orange)
                statusImg.setImageResource(R.drawable.wait_icon)
            }

            "cancelled" -> {
                status = activity.getString(R.string.canceled)
                statusColor = Color.RED
                statusImg.setImageResource(R.drawable.ic_fail)
            }

            "created" -> {
                status = activity.getString(R.string.created)
                statusImg.setImageResource(R.drawable.wait_icon)
            }
        }

        // The badge circle takes the state colour on every rebuild; an avatar loaded by showAvatar
        // is drawn over it.
        statusImg.background = getCircle(statusColor)

        dynamicContent.addView(
            InfoView2(
                activity,
                activity.getString(R.string.status),
                status,
                textColor = Theme.getColor("key_greyColor"),
                infoTextColor = statusColor
            ), linearMatchWrap()
        )

        // The date row appears only when createdAt is present; the value is converted to a Long
        // before it is formatted.
        val createdAt = transaction.createdAt
        if (createdAt != null) {
            var str = createdAt.toLong().toFullDate()
            dynamicContent.addView(
                InfoView2(
                    activity,
                    activity.getString(R.string.date_and_time), str,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
        }

        // A null array counts as empty, and each fee adds one row with its amount in its own
        // currency.
        val fees = transaction.fees ?: arrayOf<Fee>()
        for (fee in fees) {
            var feeStr = formattedAmount(
                fee.amount, fee.currency
            )


            dynamicContent.addView(
                InfoView2(
                    activity,
                    activity.getString(R.string.fee), feeStr,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
        }

        // Each conversion adds three rows: "origin -> converted" amounts, the conversion date, and
        // the rate, which is formatted as an amount in the target currency.
        val conversions = transaction.conversions ?: arrayOf()
        for (conversion in conversions) {
            var orgAmount = formattedAmount(
                conversion.originAmount, conversion.originCurrency
            )
            var conAmount = formattedAmount(
                conversion.amount, conversion.currency
            )
            var rateAmount = formattedAmount(
                conversion.rate, conversion.currency
            )
            var dateStr = conversion.date.toLong().toFullDate()

            dynamicContent.addView(
                InfoView(
                    activity,
                    activity.getString(R.string.conversion), orgAmount + " -> " + conAmount,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
            dynamicContent.addView(
                InfoView(
                    activity,
                    activity.getString(R.string.conversion_date), dateStr,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
            dynamicContent.addView(
                InfoView2(
                    activity,
                    activity.getString(R.string.conversion_rate), rateAmount,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
        }
        // Each refund adds an amount row and a date row. The label is the refund string, a space
        // and the reason, so a null reason leaves a trailing space.
        val refunds = transaction.refunds ?: arrayOf<Refund>()
        for (refund in refunds) {
            val amountStr = formattedAmount(
                refund.amount, refund.currency
            )

            dynamicContent.addView(
                InfoView(
                    activity,
                    activity.getString(R.string.refund) + " " + (refund.reason ?: ""), amountStr,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
            val dateStr = refund.date.toLong().toFullDate()
            dynamicContent.addView(
                InfoView2(
                    activity,
                    activity.getString(R.string.refund_date), dateStr,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
        }
        // Disputes follow the same two-row pattern as refunds, with their own label and date
        // strings.
        val disputes = transaction.disputes ?: arrayOf<Dispute>()
        for (dispute in disputes) {
            val amountStr = formattedAmount(
                dispute.amount, dispute.currency
            )
            dynamicContent.addView(
                InfoView(
                    activity,
                    activity.getString(R.string.dispute) + " " + (dispute.reason ?: ""), amountStr,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
            val dateStr = dispute.date.toLong().toFullDate()
            dynamicContent.addView(
                InfoView2(
                    activity,
                    activity.getString(R.string.dispute_date), dateStr,
                    textColor = Theme.getColor("key_greyColor"),
                    infoTextColor = Theme.getColor("key_rowTextBlack")
                ), linearMatchWrap()
            )
        }

    }

    /**
     * Stores the callback, replacing any earlier one. The sheet opens fully expanded, and
     * skipCollapsed makes a swipe down hide it without stopping half-collapsed. The navigation bar
     * then takes the white card colour.
     */
    fun show(runnable: Runnable? = null) {
        super.show()
        this.runnable = runnable
        bottomDialog?.behavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
        bottomDialog?.behavior?.setSkipCollapsed(true)
        bottomDialog?.show()
        bottomDialog?.window?.setNavigationBarColor(Theme.getColor("key_whiteBackground"))
    }

    fun close() {
        // The close button, back press and any other dismissal all end up here, so this is the
        // one exit path.
        progressDialog.dismiss()
        if (bottomDialog?.isShowing == true) {
            // The dismiss listener calls close() again once the sheet is gone.
            bottomDialog?.dismiss()
            return
        }
        // Clearing bag also removes the update-event subscription, so this instance gets no
        // further refreshes even if it is shown again.
        bag.clear()
        avatarJobs.cancelChildren()
        // Reached once per dismissal through the second pass, so the callback runs after
        // subscriptions and avatar jobs are stopped.
        if (runnable != null) {
            runnable?.run()
        }
    }

    companion object {

        /**
         * Returns a new dialog on each call; no instance is cached or reused.
         */
        fun getInstance(
            activity: Activity,
            transaction: TransactionObject
        ): TransactionViewDialog {
            return TransactionViewDialog(activity, transaction)
        }
    }

    interface TransactionListener {
        fun windowClosed()
    }
}
