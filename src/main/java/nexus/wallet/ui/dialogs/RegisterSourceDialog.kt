/*
 * Shows a bottom sheet where the user picks a payment source and a currency, then drives a
 * source-registration intent until it finishes. The init block builds the view tree, starts
 * loading the sources and subscribes to intent updates. Tapping a source opens a currency menu,
 * and each choice calls createIntent. Every intent result, whether from the request, the update
 * stream or a refetch after the browser step, goes through resolveIntent, which maps the intent
 * state to UI. All Rx subscriptions share one bag, which close() and any dismissal clear, and
 * show(listener) must be called for loaded sources or results to reach the UI.
 */
package nexus.wallet.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.wallet.getWalletKit
import nexus.wallet.sendIntentCancel
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Intent
import nexus.wallet.common.Source
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.WalletBrowserActivity
import nexus.wallet.ui.views.SourceView
import nexus.wallet.utils.Utils

/**
 * Implements WalletWebViewListener so the browser opened for an "action" intent can report back
 * through getUpdatedIntent or intentCanceled.
 */
class RegisterSourceDialog(val activity: Activity) : BaseDialog(), WalletBrowserActivity.WalletWebViewListener {

    companion object{
        /**
         * Builds a new dialog on each call, so each call also builds a new sheet and starts a new
         * source load.
         */
        fun getInstance(activity: Activity): RegisterSourceDialog {
            return RegisterSourceDialog(activity)
        }
    }

    private val padding = Utils.dp(10f)
    private val viewMargin = Utils.dp(15f)
    private val font = Theme.font
    /**
     * Created at construction so init can attach the dismiss listener and content before show()
     * runs.
     */
    var bottomDialog: BottomSheetDialog? = BottomSheetDialog(activity, R.style.SheetDialog)
    /**
     * Reassigned by createIntent and getUpdatedIntent; resolveIntent and the error handlers
     * dismiss whichever dialog is held at that moment.
     */
    var progress : Dialog? = null
    private var progressBar: ProgressBar? = null
    /**
     * The intent being registered, which stays null until createIntent succeeds. The update stream
     * and getUpdatedIntent overwrite it, intentUpdateEvent is filtered by its id, and
     * intentCanceled uses it.
     */
    var intent: Intent? = null
    private var sources: List<Pair<Source, Descriptions>> = emptyList()
    /**
     * clear() disposes the held subscriptions but leaves the bag usable. The update subscription
     * and source load are added only in init, so once this instance is dismissed it no longer
     * follows intent updates.
     */
    private val bag = CompositeDisposable()
    private var listener: SourceAddedListener? = null

    init {

        val contentLyt = LinearLayout(activity)
        contentLyt.background = ViewUtils.getRect(
            Theme.getColor("key_mainBackground"),
            viewMargin, viewMargin, 0, 0
        )
        contentLyt.orientation = LinearLayout.VERTICAL
        // Reused below: 20dp pads the whole sheet, then 3dp pads the close button.
        var depth = Utils.dp(20f)
        contentLyt.setPadding(depth, depth, depth, depth)

        val closeBtn = ImageView(activity).apply {
            setImageResource(nexus.wallet.R.drawable.ic_close)
            setColorFilter(Theme.getColor("key_rowTextBlack"))
            depth = Utils.dp(3f)
            setPadding(depth, depth, depth, depth)
            background = ViewUtils.getCircle(Theme.addTrans(Color.GRAY, 80))
        }
        var params = ViewUtils.linearParams(27, 27).apply {
            this.gravity = Gravity.END
        }
        contentLyt.addView(closeBtn, params)
        closeBtn.setOnClickListener { close() }
        // Swiping or pressing back dismisses the sheet without close(), so pending requests are
        // disposed here as well.
        bottomDialog?.setOnDismissListener { bag.clear() }

        val tvTitle = TextView(activity).also { tv ->
            contentLyt.addView(tv, ViewUtils.linearMatchWrap())
            tv.setTypeface(font, Typeface.BOLD)
            tv.text = activity.getString(nexus.wallet.R.string.add_to_wallet)
            tv.gravity = Gravity.CENTER
            tv.setPadding(0, padding, 0, viewMargin)
            tv.setTextColor(Theme.getColor("key_rowTextBlack"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }

        TextView(activity).also { tv ->
            contentLyt.addView(tv, ViewUtils.linearMatchWrap())
            tv.typeface = font
            tv.text = activity.getString(nexus.wallet.R.string.add_card_desc)
            tv.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
            tv.setPadding(0, padding, 0, viewMargin)
            tv.setTextColor(Theme.getColor("key_rowTextBlack"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        val scroller = ScrollView(activity)
        scroller.isFillViewport = false
        contentLyt.addView(scroller, ViewUtils.linearMatchMatch())

        val content = LinearLayout(activity).also { content ->
            content.orientation = LinearLayout.VERTICAL
            scroller.addView(content, ViewUtils.frameMatchMatch())
        }

        TextView(activity).also{tv ->
            content.addView(tv, ViewUtils.linearMatchWrap())
            tv.setTypeface(font, Typeface.BOLD)
            tv.text = activity.getString(nexus.wallet.R.string.available_sources)
            tv.setPadding(0, padding, 0, viewMargin)
            tv.setTextColor(Theme.getColor("key_rowTextBlack"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        val bodyFrame = FrameLayout(activity).also {
            content.addView(it, ViewUtils.linearMatchWrap())
        }

        // Starts hidden; it shares bodyFrame with progressBar, which shows until loadSources
        // succeeds and swaps the two.
        val lytSources = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            bodyFrame.addView(this, ViewUtils.frameMatchWrap())
        }

        // Runs before show(), so a result arriving while the sheet is not yet showing is dropped
        // by the isShowing check in loadSources.
        loadSources(bag, lytSources)

        // Follow updates of the intent currently being registered
        bag.add(
            getWalletKit(NCPCore.getInstance())
                .controller
                .intentUpdateEvent
                .subscribe({
                    // Events for other intents are ignored; while intent is null no event can
                    // match.
                    if (it.id == intent?.id) {
                        intent = it
                        // resolveIntent touches views and dialogs, so it is posted to the UI
                        // thread.
                        activity.runOnUiThread {
                            resolveIntent(it)
                        }
                    }
                }, {})
        )

        progressBar = ProgressBar(activity).also {
            bodyFrame.addView(it, ViewUtils.frameWrapWrap().apply {
                gravity = Gravity.CENTER
                topMargin = viewMargin
                bottomMargin = viewMargin
            })
        }

        // Height is the full display height, so the expanded sheet fills the screen.
        bottomDialog?.setContentView(
            contentLyt, ViewUtils.frameNoDp(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.displaySize(activity).y,
                0
            )
        )
    }

    fun show( listener: SourceAddedListener) {
        super.show()
        // Stored before the sheet appears so any completed intent can reach the caller.
        this.listener = listener
        // Set before show() so the sheet opens fully expanded rather than at its peek height.
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.show()
        bottomDialog?.window?.navigationBarColor =
            Theme.getColor("key_whiteBackground")
    }

    /**
     * The subscription is added to this.bag, while the parameter is only forwarded to
     * createIntent; from init both are the same object.
     */
    private fun loadSources(bag: CompositeDisposable, content: LinearLayout) {
        this.bag.add(
            getWalletKit(NCPCore.getInstance())
                .controller
                .requestSourceGetAll(NCPCore.currentLanguage)
                .subscribe({ result ->
                    // Only sources that support registration, excluding Apple Pay
                    val mSources = result.filter {
                        // For example, a source of type "card" with capabilities ["register"] is
                        // kept, but type "applePay" is dropped even if it lists "register".
                        it.first.type != "applePay"
                        && it.first.capabilities.contains("register")
                    }
                    // Results are discarded when the sheet is closed or the activity is finishing
                    // or destroyed, so no views are added to a dead screen.
                    if (bottomDialog?.isShowing != true || activity.isFinishing || activity.isDestroyed) {
                        return@subscribe
                    }
                    sources = mSources
                    content.removeAllViews()
                    progressBar?.visibility = View.GONE
                    mSources.forEach { item ->
                        val (source, detail) = item
                        val sourceView = SourceView(activity)
                        // Falls back to the generic wallet label; with no icon id the default
                        // drawable is used instead of a remote load.
                        sourceView.nameTv.text = detail.title ?: activity.getString(nexus.wallet.R.string.wallet)
                        detail.icon?.let { loadImage(it, sourceView.iconView) }
                            ?: run {
                                sourceView.iconView.setImageResource(nexus.wallet.R.drawable.ic_tamos)
                            }
                        val params = ViewUtils.linearMatchWrap().apply {
                            setMargins(0, 0, 0, Theme.dp(12f))
                        }
                        content.addView(sourceView, params)
                        sourceView.setOnClickListener {
                            // Menu items keep the order of source.currencies, so the index
                            // returned by the menu maps straight back to a Currency.
                            val items: ArrayList<SelectMenuItem> = ArrayList(source.currencies.map { c ->
                                SelectMenuItem(c.name)
                            })
                            val menu =
                                SelectMenuSheet(activity, activity.getString(nexus.wallet.R.string.select_currency), items)
                            menu.showDialog { index ->
                                val currency = source.currencies[index]
                                createIntent(bag, source.id, currency)
                            }
                        }
                    }
                    content.visibility = View.VISIBLE
                }, { error ->
                    progressBar?.visibility = View.GONE
                    error.printStackTrace()
                })
        )
    }

    /**
     * Holds a blocking progress dialog until resolveIntent reaches a final state or the request
     * fails. On failure it logs, dismisses and shows an error while the sheet stays open.
     */
    private fun createIntent(bag: CompositeDisposable, sourceId: String, currency: Currency) {
        progress = ViewUtils.getProgressDialog(activity)
        progress?.show()
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller
                .requestIntentSourceRegister(sourceId, currency)
                .subscribe({
                    intent = it
                    resolveIntent(it)
                }, {
                    Logger.log("SourceDialog:registerSource", it.toString())
                    progress?.dismiss()
                    ViewUtils.showErrorDialog(
                        activity,
                        activity.getString(nexus.wallet.R.string.register_source),
                        activity.getString(nexus.wallet.R.string.register_source_failed)
                    )
                })
        )
    }

    /**
     * Waiting states such as "processing" do nothing, so the progress dialog stays up until a
     * later update. States not listed are ignored the same way.
     */
    fun resolveIntent(intent: Intent) {
        when (intent.state) {
            "pending", "initiated", "processing", "created", "paymentSource", "confirmation" -> {}
            "completed" -> {
                val profileSource = intent.profileSource
                // With a profile source id the full object is fetched. On success it goes to the
                // listener, and if the fetch fails the listener gets null.
                if(profileSource != null){
                    bag.add(
                        getWalletKit(NCPCore.getInstance()).controller.profileGetSource(profileSource.id)
                            .subscribe({
                                // Only acts while the sheet is open, so results arriving after a
                                // close do not reach the listener.
                                if(bottomDialog?.isShowing == true){
                                    progress?.dismiss()
                                    // close() clears the bag, disposing this very subscription,
                                    // but the listener call below still runs in the same callback.
                                    close()
                                    listener?.newProfileSourceAdded(it)
                                }
                            },{
                                if(bottomDialog?.isShowing == true){
                                    progress?.dismiss()
                                    close()
                                    listener?.newProfileSourceAdded(null)
                                }
                            })
                    )
                }else{
                    // Without a profile source, a success alert is shown and the sheet closes when
                    // it is acknowledged; the listener is not called.
                    progress?.dismiss()
                    ViewUtils.showAlertDialog(
                        activity,
                        activity.getString(nexus.wallet.R.string.register_source),
                        activity.getString(nexus.wallet.R.string.register_source_success)
                    ) { close() }
                }
            }
            "failed" -> {
                // "failed", "rejected" and "cancelled" differ only in message; each leaves the
                // sheet open so another source can be tried.
                progress?.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(nexus.wallet.R.string.register_source),
                    activity.getString(nexus.wallet.R.string.register_source_failed)
                )
            }
            "rejected" -> {
                progress?.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(nexus.wallet.R.string.register_source),
                    activity.getString(nexus.wallet.R.string.register_source_rejected)
                )
            }
            "cancelled" -> {
                progress?.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(nexus.wallet.R.string.register_source),
                    activity.getString(nexus.wallet.R.string.register_source_canceled)
                )
            }
            "action" -> {
                // The user must finish a step in the browser. The URL is built from the intent id
                // and the current account id, and the !! throws if there is no current account.
                progress?.dismiss()
                val url = Utils.generateIntentUrl(
                    intent.id,
                    NCPCore.getInstance().currentAccount!!.accountId
                )
                // Passing this makes the browser call back getUpdatedIntent or intentCanceled.
                WalletBrowserActivity.getInstance(activity, url, intent.id, this)
            }
        }
    }

    /**
     * Shows a progress dialog, waits 1500 ms on the main thread, then refetches the intent and
     * resolves it. For example, a refetch that returns "processing" leaves the progress dialog up
     * until the update stream delivers a final state.
     */
    override fun getUpdatedIntent(intentId: String) {
        progress = ViewUtils.getProgressDialog(activity)
        progress?.show()
        // Give the backend a moment before fetching the updated intent
        Handler(Looper.getMainLooper()).postDelayed(
            {
                bag.add(
                    getWalletKit(NCPCore.getInstance()).controller.requestIntentGet(intentId)
                        .subscribe({
                            if (bottomDialog?.isShowing == true) {
                                intent = it
                                resolveIntent(it)
                            }
                        }, {
                            // The error is shown only while the sheet is open and the activity is
                            // not finishing.
                            if (bottomDialog?.isShowing == true && !activity.isFinishing) {
                                progress?.dismiss()
                                ViewUtils.showErrorDialog(
                                    activity,
                                    activity.getString(nexus.wallet.R.string.register_source),
                                    activity.getString(nexus.wallet.R.string.get_intent_error)
                                )
                            }
                        })
                )
            }, 1500
        )
    }

    /**
     * No-op when no intent exists. The cancel call's outcome is not observed here; any resulting
     * state change arrives only through the update stream.
     */
    override fun intentCanceled() {
        intent?.id?.let {
            getWalletKit(NCPCore.getInstance()).controller.sendIntentCancel(it)
        }
    }

    private fun loadImage(fileId: String, img: ImageView){
        // Runs in its own scope outside bag, so close() does not cancel it. The activity check
        // below is what keeps it from setting images on a finished screen.
        CoroutineScope(Dispatchers.IO).launch {
            getWalletKit(NCPCore.getInstance()).controller.loadImage(fileId, true)
                .catch { error ->
                    Logger.log("SourceDialog:loadImage", error.toString())
                }
                .collect { file ->
                    withContext(Dispatchers.Main) {
                            try {
                                if(!activity.isDestroyed && !activity.isFinishing){
                                    // The view is touched only on the Main dispatcher; failures to
                                    // set the image are logged, not rethrown.
                                    img.setImageURI(Uri.parse(file.absolutePath))
                                }
                            }catch(ex: Exception){
                                Logger.log("SourceDialog:loadImage", ex.toString())
                            }
                        }
                    }
        }
    }

    fun close(){
        bottomDialog?.dismiss()
        // Disposes pending requests so their callbacks don't act on a closed sheet. The dismiss
        // listener clears the bag too, so clearing twice is harmless.
        bag.clear()
    }

   interface SourceAddedListener {
       /**
        * Receives the newly registered profile source, or null when the fetch after completion
        * failed.
        */
       fun newProfileSourceAdded(profileSource: nexus.wallet.models.ProfileSourceObject?)
   }
}
