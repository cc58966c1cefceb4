/*
 * Builds and fills one horizontal row for a wallet transaction list. The row has an icon with a
 * small status badge, three stacked text lines, an amount and a trailing arrow. The constructor
 * creates every child view once, and showData rebinds them for each transaction, so a single view
 * can be reused for many transactions. Counterpart names and icons for top-ups and transfers
 * arrive asynchronously, from Rx subscriptions held in bag and from a coroutine held in
 * transferJob. Both are discarded at the start of each showData call.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.models.TransactionObject
import nexus.wallet.utils.Utils
import nexus.wallet.utils.loadImage
import nexus.wallet.utils.toFullDate

/**
 * Children are added in display order: the icon frame, the weighted text column, the amount and
 * the arrow. The text column takes width 0 with weight 1, so it absorbs the leftover space and the
 * amount keeps its natural width.
 */
class TransactionView(val ctx: Context):LinearLayout(ctx) {
    /**
     * Holds the top-up logo subscriptions from the latest showData call so that the next call can
     * drop them before binding new data.
     */
    val bag = CompositeDisposable()
    val iconView:ImageView
    val statusImg:ImageView
    val nameTv:TextView
    val infoTv:TextView
    val dateTv:TextView
    val amountTv:TextView
    /**
     * Background lookup of the transfer counterpart for the current binding; null until a transfer
     * is shown.
     */
    private var transferJob: Job? = null

    init {
        val p = Utils.dp(10f)
        orientation = HORIZONTAL
        setPadding(p, Utils.dp(5f), p, Utils.dp(5f))
        layoutParams = ViewUtils.linearMatchWrap()

        val imgFrame = FrameLayout(ctx)
        // Stacks the icon and the badge in one frame so that the badge can sit over the icon's
        // bottom-end corner.
        addView(imgFrame, ViewUtils.linearParams(60,60).apply {
            gravity = Gravity.CENTER_VERTICAL
        })

        iconView = ImageView(ctx)
        val p5 = Utils.dp(5f)
        iconView.setPadding(p5,p5,p5,p5)
        imgFrame.addView(iconView, ViewUtils.frameMatchMatch())

        statusImg = ImageView(ctx)
        val p3 = Utils.dp(3f)
        statusImg.setPadding(p3, p3, p3, p3)
        statusImg.setColorFilter(Color.WHITE)
        // The badge is tinted white, so its meaning comes from the coloured circle background set
        // in showData.
        imgFrame.addView(statusImg, ViewUtils.frameParams(18,18, Gravity.END or Gravity.BOTTOM).apply {
            val p3 = Utils.dp(3f)
            setMargins(p3,p3,p3,p3)
        })


        val textLayout = LinearLayout(ctx)
        textLayout.orientation = VERTICAL
        textLayout.setPadding(p,0,0,0)
        // Width 0 with weight 1 lets this column shrink first, and the single-line ellipsized
        // TextViews then truncate instead of pushing the amount off the row.
        addView(textLayout, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        nameTv = TextView(ctx)
        textLayout.addView(nameTv, ViewUtils.linearMatchWrap())
        nameTv.maxLines = 1
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.textSize = 16f
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setPadding(0,0,p,0)

        infoTv = TextView(ctx)
        textLayout.addView(infoTv, ViewUtils.linearWrapWrap())
        infoTv.maxLines = 1
        infoTv.ellipsize = TextUtils.TruncateAt.END
        infoTv.setTextColor(Theme.getColor("key_greyColor"))
        infoTv.textSize = 14f
        infoTv.setPadding(0,0,p,0)
        infoTv.typeface = Theme.font_2

        dateTv = TextView(ctx)
        textLayout.addView(dateTv, ViewUtils.linearMatchWrap())
        dateTv.maxLines = 1
        dateTv.ellipsize = TextUtils.TruncateAt.END
        dateTv.setTextColor(Theme.getColor("key_greyColor"))
        dateTv.textSize = 14f
        dateTv.typeface = Theme.font_2
        dateTv.setPadding(0,0,p,0)

        amountTv = TextView(ctx)
        addView(amountTv, ViewUtils.linearWrapWrap())
        amountTv.maxLines = 1
        amountTv.ellipsize = TextUtils.TruncateAt.END
        amountTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        amountTv.textSize = 18f
        amountTv.typeface = Theme.font_2
        amountTv.setPadding(p,0,Theme.dp(5f),0)

        val arr = ImageView(ctx)
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
        addView(arr, ViewUtils.linearParams(25,25))
    }

    fun showData(transaction: TransactionObject){
        // Cancels pending work from a previous binding first. Otherwise a slow lookup for an
        // earlier transaction could write its name or icon into this row after the new data is
        // shown.
        transferJob?.cancel()
        bag.clear()
        amountTv.setText(transaction.amount.formattedAmount(transaction.currency))

        // Converting through Double accepts fractional values, and toLong then truncates toward
        // zero, so 12.9 becomes 12 before being formatted as a full date. When createdAt is null,
        // dateTv keeps whatever text it already had.
        transaction.createdAt?.toDouble()?.let{
            dateTv.setText(it.toLong().toFullDate())
        }

        // status badge: green = done, red = failed, orange = in progress
        when(transaction.state){
            "completed" -> {
                // States map to badges by exact string match. Completed, refunded, reversed and
                // disputed share the green done badge. Failed, rejected and cancelled share the
                // red fail badge. Pending, processing and created share the orange wait badge.
                statusImg.setImageResource(R.drawable.ic_done)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.green))
            }
            "failed" -> {
                statusImg.setImageResource(R.drawable.ic_fail)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.red))
            }
            "refunded" -> {
                statusImg.setImageResource(R.drawable.ic_done)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.green))
            }
            "pending" -> {
                statusImg.setImageResource(R.drawable.wait_icon)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.orange))
            }
            "rejected" -> {
                statusImg.setImageResource(R.drawable.ic_fail)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.red))
            }
            "reversed" -> {
                statusImg.setImageResource(R.drawable.ic_done)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.green))
            }
            "disputed" -> {
                statusImg.setImageResource(R.drawable.ic_done)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.green))
            }
            "processing" -> {
                statusImg.setImageResource(R.drawable.wait_icon)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.orange))
            }
            "cancelled" -> {
                statusImg.setImageResource(R.drawable.ic_fail)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.red))
            }
            "created" -> {
                statusImg.setImageResource(R.drawable.wait_icon)
                statusImg.background = ViewUtils.getCircle(ctx.resources.getColor(R.color.orange))
            }

        }

        // For a top-up, the row shows the service name with the top-up label. The icon comes from
        // whichever of the two source lookups below applies. If both IDs are present, both
        // subscriptions run, and the one that emits last sets the icon.
        transaction.description.topup?.description?.let { desc ->
            nameTv.setText(desc.serviceName)
            infoTv.setText(ctx.getString(R.string.topup))
            desc.credit.profileSource?.ID?.let { id ->
                getWalletKit(NCPCore.instance).controller.profileGetSource(id)
                    .subscribe({
                        // With no logo, or on error, the icon falls back to a text drawable built
                        // from the service name.
                        val logo = it.sourceInfo.logo
                        logo?.let {
                            loadImage(it, iconView, true, true)
                        }?:iconView.setImageDrawable(ViewUtils.getTextDrawable(desc.serviceName))
                    },{
                        iconView.setImageDrawable(ViewUtils.getTextDrawable(desc.serviceName))
                    }).addTo(bag)
            }
            desc.credit.source?.ID?.let { id ->
                getWalletKit(NCPCore.instance).controller.sourceGet(id)
                    .subscribe({
                        // The source lookup yields a pair, and only its second element's logo is
                        // used here.
                        it.second.logo?.let {
                            loadImage(it, iconView, true, true)
                        }?:iconView.setImageDrawable(ViewUtils.getTextDrawable(desc.serviceName))
                    },{
                        iconView.setImageDrawable(ViewUtils.getTextDrawable(desc.serviceName))
                    }).addTo(bag)
            }
        }


        transaction.description.transfer?.description?.let { desc ->
            val pcAccountId = desc.from
            val targetAccountId = desc.to
            if (pcAccountId == NCPCore.instance.currentAccount?.accountId){
                infoTv.setText(ctx.getString(R.string.outgoing_transfer))
                // The account lookup is synchronous, so it runs on the IO dispatcher. View updates
                // are switched back to Main.
                transferJob = CoroutineScope(Dispatchers.IO).launch {
                    getAccount(NCPCore.instance)
                        .getAccountByIdSync(targetAccountId)
                        ?.let { it ->
                            ensureActive()
                            it.remoteFileId?.let {
                                loadImage(it, iconView, true, true)
                            }?:withContext(Dispatchers.Main){
                                // With no remote file, the icon is a text drawable from the
                                // display name, or from the generic user string when there is no
                                // name.
                                iconView.setImageDrawable(ViewUtils.getTextDrawable(it.displayName?:ctx.getString(R.string.user)))
                            }
                            withContext(Dispatchers.Main){
                                nameTv.setText(it.displayName?:ctx.getString(R.string.user))
                            }

                        }?: kotlin.run {
                            // No account was found for the recipient, so both the icon and the
                            // name use the generic user string.
                            withContext(Dispatchers.Main){
                                iconView.setImageDrawable(ViewUtils.getTextDrawable(ctx.getString(R.string.user)))
                            }
                            withContext(Dispatchers.Main){
                                nameTv.setText(ctx.getString(R.string.user))
                            }
                        }
                }
            }else{
                infoTv.setText(ctx.getString(R.string.incoming_transfer))
                transferJob = CoroutineScope(Dispatchers.IO).launch {
                    getAccount(NCPCore.instance)
                        .getAccountByIdSync(pcAccountId)
                        .also {
                            withContext(Dispatchers.Main){
                                nameTv.setText(it?.displayName?:ctx.getString(R.string.user))

                                // When an avatar exists, the text drawable is set first as a
                                // placeholder, and loadImage then replaces it with the avatar.
                                it?.displayAvatar?.let { avatar ->
                                    iconView.setImageDrawable(ViewUtils.getTextDrawable(it?.displayName?:ctx.getString(R.string.user)))
                                    loadImage(avatar, iconView, true, true)
                                }?:iconView.setImageDrawable(ViewUtils.getTextDrawable(it?.displayName?:ctx.getString(R.string.user)))
                            }
                        }
                }
            }
        }

        // Sale, payment and invoice are applied after top-up and transfer, and synchronously. If a
        // transaction carries several parts, these later assignments overwrite the name and info
        // text set above, though a running transfer lookup can still set the name afterwards.
        transaction.description.sale?.description?.let{
            nameTv.setText(it.product)
            infoTv.setText(it.serviceName)
        }

        transaction.description.payment?.description?.let{
            nameTv.setText(it.product)
            infoTv.setText(it.serviceName)
        }
        transaction.description.invoice?.let{
            // The name becomes the invoice string, a space, and then the invoice value itself. The
            // info line is emptied so that text from a previous binding does not remain.
            nameTv.text = ctx.getString(R.string.invoice)+" "+it
            infoTv.text = ""
        }
    }
}
