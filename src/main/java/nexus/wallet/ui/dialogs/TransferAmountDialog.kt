/*
 * Builds a bottom sheet where the user enters an amount and an optional message for a transfer to
 * one account, then picks Send or Request. The init block builds the whole view tree once.
 * show(account) fills in the name and avatar, opens the sheet, and starts an Rx chain that loads
 * the user's primary and secondary funding sources. Tapping the currency label lets the user
 * switch source, while both buttons stay disabled until a source is set. The buttons pass account,
 * source and amount to TransferViewDialog with this object as its listener, so its results come
 * back here, are relayed to the outer listener, and the sheet then closes.
 */
package nexus.wallet.ui.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.SelectMenuListener
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.formattedAmount
import nexus.wallet.getWalletKit
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.views.CurrencyEditText
import nexus.wallet.utils.Utils

/**
 * Implements TransferViewListener so it can sit between TransferViewDialog and the caller's
 * listener, forwarding each callback and then closing itself.
 */
class TransferAmountDialog(
    val activity: Activity,
    var listener: TransferViewListener?
):BaseDialog(), TransferViewListener {

    /**
     * Set only by show(); while it is null, createIntent does nothing.
     */
    private var account: AccountObject? = null
    private var profileSource: ProfileSourceObject? = null
    /**
     * Never reassigned in this class; it only supplies the currency label's text before the
     * sources load.
     */
    private var currency = Currency.TJS
    /**
     * Replaced on each successful load and holds only "primary" and "secondary" sources; it feeds
     * the selector and is passed on to TransferViewDialog.
     */
    private var profileSources = arrayListOf<ProfileSourceObject>()
    /**
     * Holds the source-loading subscription; close() clears it, which disposes the subscription
     * but leaves the container usable for a later show().
     */
    private val bag = CompositeDisposable()

    private var bottomDialog: BottomSheetDialog? = null
    internal val avatarView: ImageView
    private val nameTv: TextView
    private val amountEdt: CurrencyEditText
    private val currencyTv: TextView
    private val messageEdt: EditText
    private val requestBtn: Button
    private val sendBtn: Button
    private var progressBar: ProgressBar? = null
    /**
     * Coroutine that collects avatar files; it is cancelled on dismiss, on close(), and before
     * show() starts a new one.
     */
    private var avatarJob: Job? = null

    /**
     * True only while the sheet is showing; the Rx callback uses it to drop results that arrive
     * after the sheet was dismissed.
     */
    private val isLive: Boolean
        get(){
            bottomDialog?.let { sheet ->
                return sheet.isShowing

            }
            return false
        }

    init {
        bottomDialog = BottomSheetDialog(activity, R.style.SheetDialog)
        // ADJUST_RESIZE is set on both the host activity window and the sheet's window, so the
        // keyboard resizes the layout instead of overlapping it.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Swiping the sheet away or pressing back dismisses it without calling close(), so the
        // avatar job is cancelled here too; a late Rx result is then discarded by the isLive
        // check.
        bottomDialog?.setOnDismissListener { avatarJob?.cancel() }

        val scrollView = NestedScrollView(activity).also {
            it.background = ViewUtils.getRect(Theme.getColor("key_blockView"), Utils.dp(15f), Utils.dp(15f), 0, 0)
            it.isFillViewport = true
        }

        var contentLyt = LinearLayout(activity).also {
            it.orientation = LinearLayout.VERTICAL
        }
        scrollView.addView(contentLyt, ViewUtils.frameMatchMatch())

        var headLyt = FrameLayout(activity)
        contentLyt.addView(headLyt, ViewUtils.frameMatchWrap())
        headLyt.setPadding(Utils.dp(20f),Utils.dp(15f),Utils.dp(20f),Utils.dp(15f))
        headLyt.background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), Utils.dp(15f), Utils.dp(15f), 0, 0)

        var tvTitle = TextView(activity)
        headLyt.addView(tvTitle, ViewUtils.frameWrapWrap(Gravity.CENTER))
        tvTitle.setTypeface(Theme.font_2, Typeface.BOLD)
        tvTitle.text = activity.getString(nexus.wallet.R.string.money_transfer)
        tvTitle.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        var closeBtn = ImageView(activity)
        headLyt.addView(closeBtn, ViewUtils.frameParams(25,25, Gravity.END))
        closeBtn.setImageResource(nexus.wallet.R.drawable.ic_close)
        closeBtn.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        closeBtn.setColorFilter(Theme.getColor("key_greyColor"))
        closeBtn.setOnClickListener { close() }

        var vertContent = LinearLayout(activity).also {
            it.setPadding(Utils.dp(20f),Utils.dp(20f),Utils.dp(20f),Utils.dp(20f))
            it.orientation = LinearLayout.VERTICAL
            it.gravity = Gravity.CENTER_HORIZONTAL
        }
        contentLyt.addView(vertContent, ViewUtils.linearMatchMatch())

        avatarView = ImageView(activity)
        vertContent.addView(avatarView, ViewUtils.linearParams(100,100).also {
            it.topMargin = Utils.dp(15f)
            it.bottomMargin= Utils.dp(15f)
        })

        nameTv = TextView(activity)
        vertContent.addView(nameTv, ViewUtils.linearMatchWrap())
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.gravity = Gravity.CENTER
        nameTv.text = ""
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        amountEdt = CurrencyEditText(activity)
        vertContent.addView(amountEdt, ViewUtils.linearMatchWrap())
        amountEdt.setBackgroundColor(Color.TRANSPARENT)
        amountEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        amountEdt.gravity = Gravity.CENTER
        amountEdt.setTypeface(Theme.font_2, Typeface.BOLD)
        // Placeholder currency and text until a funding source loads and replaces both.
        amountEdt.setCurrency(Currency.USD)
        amountEdt.setText("0.00")

        currencyTv = TextView(activity)
        vertContent.addView(currencyTv, ViewUtils.linearWrapWrap())
        currencyTv.typeface = Theme.font_2
        currencyTv.setPadding(Utils.dp(5f), Utils.dp(2f), Utils.dp(5f), Utils.dp(3f))
        currencyTv.text = currency.description
        currencyTv.setTextColor(Theme.getColor("key_greyColor"))
        currencyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        currencyTv.background = ViewUtils.getRect(activity.resources.getColor(nexus.wallet.R.color.black_trans), Theme.dp(8f))
        // The currency label doubles as the button that opens the source selector.
        currencyTv.setOnClickListener { selectProfile() }

        val bottomContent = LinearLayout(activity).also {
            it.setPadding(0,Utils.dp(50f),0,0)
            it.orientation = LinearLayout.VERTICAL
            it.gravity = Gravity.BOTTOM
        }
        // Zero height with weight 1 makes this block take the remaining height; with fillViewport
        // and BOTTOM gravity, the message field and buttons sit at the bottom of the sheet.
        vertContent.addView(bottomContent, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        messageEdt = EditText(activity)
        bottomContent.addView(messageEdt, ViewUtils.linearMatchWrap())
        messageEdt.setPadding(Utils.dp(10f), Utils.dp(10f), Utils.dp(10f), Utils.dp(10f))
        messageEdt.background = ViewUtils.getRect(activity.resources.getColor(nexus.wallet.R.color.black_trans), Theme.dp(8f))
        messageEdt.setTextColor(Theme.getColor("key_rowTextBlack"))
        messageEdt.setHintTextColor(Theme.getColor("key_greyColor"))
        messageEdt.hint = activity.getString(nexus.wallet.R.string.add_message)
        messageEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        val btnsContent = LinearLayout(activity).also {
            it.setPadding(0,Utils.dp(5f),0,0)
            it.orientation = LinearLayout.HORIZONTAL
        }
        bottomContent.addView(btnsContent, ViewUtils.linearMatchWrap())

        requestBtn = Button(activity).also {
            it.isAllCaps = false
            it.text = activity.getString(nexus.wallet.R.string.request)
            // Starts grey and disabled; it is enabled only once a funding source is chosen, either
            // by the loader or by the selector.
            it.isEnabled = false
            it.background =  ViewUtils.getRect(Theme.getColor("key_greyColor"), Theme.dp(8f), 0,0,Theme.dp(8f))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            it.setTextColor(Color.WHITE)
            it.setTypeface(Theme.font_2, Typeface.BOLD)
        }
        val params1 = ViewUtils.linearParams(0, Utils.dp(45f), 0.5f)
        params1.marginEnd = Utils.dp(1f)
        params1.bottomMargin= Utils.dp(5f)
        btnsContent.addView(requestBtn, params1)
        // false selects request mode and true selects send mode in createIntent.
        requestBtn.setOnClickListener { createIntent(false) }

        sendBtn = Button(activity).also {
            it.isAllCaps = false
            it.text = activity.getString(nexus.wallet.R.string.send)
            it.isEnabled = false
            it.background =  ViewUtils.getRect(Theme.getColor("key_greyColor"), 0, Theme.dp(8f), Theme.dp(8f), 0)
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            it.setTextColor(Color.WHITE)
            it.setTypeface(Theme.font_2, Typeface.BOLD)
        }
        val params2 = ViewUtils.linearParams(0, Utils.dp(45f), 0.5f)
        params2.marginStart = Utils.dp(1f)
        params2.bottomMargin= Utils.dp(5f)
        btnsContent.addView(sendBtn, params2)
        sendBtn.setOnClickListener { createIntent(true) }

        progressBar = ProgressBar(activity)
        val params = ViewUtils.frameWrapWrap()
        params.gravity = Gravity.CENTER
        params.topMargin = Utils.dp(15f)
        params.bottomMargin = Utils.dp(15f)

        bottomDialog?.setContentView(scrollView, ViewUtils.frameMatchWrap())
    }

    /**
     * Fetches the profile, then the sources in the current language (the profile value itself is
     * unused), and keeps only primary and secondary types. Primary wins over secondary: for
     * [secondary A, primary B], B is chosen. An empty list leaves both buttons disabled, and
     * errors are only logged.
     */
    private fun loadProfileSourceMain() {
        bag.add(getWalletKit(NCPCore.instance).controller.profileGet()
            .flatMap {pro ->
                getWalletKit(NCPCore.instance).controller.profileGetSources(NCPCore.currentLanguage)
            }.map { list ->
                list.filter { it.type == "primary" || it.type == "secondary" }
            }.subscribe({pros->
                if(!isLive) return@subscribe

                profileSources = ArrayList(pros)
                profileSource = pros.find { it.type == "primary" }
                if(profileSource == null){
                    profileSource = pros.find { it.type == "secondary" }
                }

                // The enabled colours mirror the grey disabled backgrounds, with the same corner
                // radii, so the two buttons still read as one rounded pair.
                if(profileSource != null){
                    sendBtn.isEnabled = true
                    sendBtn.background =  ViewUtils.getRect(Theme.getColor("key_primaryColor"), 0, Theme.dp(8f), Theme.dp(8f), 0)
                    requestBtn.isEnabled = true
                    requestBtn.background =  ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(8f),0, 0,Theme.dp(8f))
                    amountEdt.setCurrency(profileSource!!.currency)
                    // Resets the amount to zero, followed by the new currency's symbol.
                    amountEdt.setText("0.00 ${profileSource!!.currency.symbol}")
                    currencyTv.text = profileSource!!.currency.description
                }else{
                    sendBtn.isEnabled = false
                    requestBtn.isEnabled = false
                }
            }){ e ->
                Logger.log("TransferDialog", "$e")
            }
            )
    }

    /**
     * Hides the keyboard, then lists every loaded source as "title balance", using an empty title
     * and a balance of 0 when they are null. Each item carries the source id as its data. If
     * nothing has loaded yet, the list is empty.
     */
    private fun selectProfile(){
        ViewUtils.hideSoftKeyboard(activity, amountEdt)
        ViewUtils.hideSoftKeyboard(activity, messageEdt)

        val items = arrayListOf<SelectMenuItem>()
        profileSources.forEach { pro ->
            val name = "${pro.title?:""} ${(pro.balance ?: 0).formattedAmount(pro.currency)}"
            items.add(SelectMenuItem(name, pro.id))
        }
        val sheet = SelectMenuSheet(activity, activity.getString(nexus.wallet.R.string.select_account), items)
        sheet.showDialog(object : SelectMenuListener {
            // Only the overload that carries data is acted on.
            override fun onItemClick(position: Int) {
            }

            override fun onItemClick(position: Int, data: String?) {
                // An id that matches no loaded source is ignored, and the current selection stays.
                profileSources.find { it.id == data }?.let { pro ->
                    profileSource = pro

                    sendBtn.isEnabled = true
                    sendBtn.background =  ViewUtils.getRect(Theme.getColor("key_primaryColor"), 0, Theme.dp(8f), Theme.dp(8f), 0)
                    requestBtn.isEnabled = true
                    requestBtn.background =  ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(8f),0, 0,Theme.dp(8f))

                    amountEdt.setCurrency(pro.currency)
                    // Keeps the typed amount but switches the symbol; for example, 12.5 becomes
                    // "12.5 " plus the new symbol. An amount that can't be parsed becomes 0.0.
                    amountEdt.setText("${amountEdt.amountAsDouble?:0.0} ${pro.currency.symbol}")
                    currencyTv.text = profileSource!!.currency.description
                }
            }
        })
    }

    /**
     * Opens the next step only when account, source and a parsed amount all exist and the amount
     * is above zero. Anything else, such as "0.00" or no source, does nothing, with no feedback.
     */
    private fun createIntent(sendMode: Boolean){
        ViewUtils.hideSoftKeyboard(activity, messageEdt)
        account?.let { acc ->
            profileSource?.let { profile ->
                amountEdt.amountAsDouble?.let { amount ->
                    if(amount > 0.0) {
                        val transferDialog = TransferViewDialog.getInstance(activity, this)
                        transferDialog.show(sendMode, acc, amount,  messageEdt.text?.toString(), profile, profileSources, null)
                    }
                }
            }
        }
    }

    /**
     * Sources load only after the sheet is shown, because a result that arrives while isLive is
     * still false would be dropped.
     */
    fun show(account: AccountObject){
        super.show()
        nameTv.text = account.getDisplayName()
        this.account = account
        account.remoteFileId?.let {
            avatarJob?.cancel()
            // Runs on the main dispatcher and can receive several files. Each is loaded with a
            // circular crop, and emissions are skipped once the activity is destroyed.
            avatarJob = CoroutineScope(Dispatchers.Main).launch {
                account.loadAvatar(true).collect { file ->
                    if (activity.isDestroyed) return@collect
                    Glide.with(activity)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .circleCrop()
                        .into(avatarView)
                }
            }
        }?:run {
            // Without a remote file, a placeholder built from the display name is shown.
            avatarView.setImageDrawable(ViewUtils.getEmptyAvatar(account.getDisplayName()))
        }


        // Opens fully expanded and skips the collapsed state, so dragging down dismisses the sheet
        // instead of half-hiding it.
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.behavior?.skipCollapsed = true
        bottomDialog?.show()
        bottomDialog?.window?.setNavigationBarColor(Theme.getColor("key_whiteBackground"))
        amountEdt.requestFocus()

        loadProfileSourceMain()
    }

    /**
     * Relays the close to the outer listener, then closes this sheet as well.
     */
    override fun transferViewClose() {
        listener?.transferViewClose()
        close()
    }

    /**
     * Passes the wallet result to the outer listener before dismissing this sheet.
     */
    override fun transferView(walletMessage: PublicMessage.MessageMedia.MediaWallet?, updatedAt: Double?, note: String?) {
        listener?.transferView(walletMessage, updatedAt, note)
        close()
    }

    /**
     * Dismisses the sheet, stops the avatar load and disposes the source request, so no late
     * callback touches the views.
     */
    fun close(){
        bottomDialog?.dismiss()
        avatarJob?.cancel()
        bag.clear()
    }

    companion object {
        /**
         * Returns a new dialog on every call; instances are not shared.
         */
        fun getInstance(activity: Activity, listener: TransferViewListener?) : TransferAmountDialog{
            return TransferAmountDialog(activity, listener)
        }
    }
}
