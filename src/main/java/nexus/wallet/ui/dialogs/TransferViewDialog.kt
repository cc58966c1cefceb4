/*
 * Shows a bottom sheet for sending or requesting money from a chosen payment source. It also asks
 * the wallet controller to validate the amount, lists fees, conversion and totals, and then
 * creates a transfer intent whose state it follows. show() stores the account, amount, sources and
 * mode, builds the source rows, and either renders a validation it was given or starts validate().
 * Every network call is an Rx subscription added to one CompositeDisposable that close() clears,
 * and each callback checks isLive() so a dismissed sheet is left alone. When an intent needs user
 * action, the wallet browser opens with this dialog as its listener and reports back through
 * getUpdatedIntent or intentCanceled.
 */
package nexus.wallet.ui.dialogs

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import nexus.wallet.R
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.Currency
import nexus.core.util.formattedAmount
import nexus.wallet.getWalletKit
import nexus.wallet.sendIntentCancel
import nexus.wallet.common.Intent
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Validation
import nexus.wallet.common.ValidationFailedReasons
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.views.AccountView
import nexus.wallet.ui.views.InfoView
import nexus.wallet.utils.Utils
import nexus.wallet.utils.intValue

/**
 * The view tree is built once in init and reused across show() calls; fields set by show() drive
 * all later requests.
 */
class TransferViewDialog(
  val activity: Activity, 
  var listener: TransferViewListener?
  ) : BaseDialog(), nexus.wallet.ui.WalletBrowserActivity.WalletWebViewListener {
  /**
   * Source list passed to show(); one AccountView row is built per entry, tagged with its id.
   */
  private var profileSources: ArrayList<ProfileSourceObject> = ArrayList()
  private val bag = CompositeDisposable()
  private var amount: Double = 0.0
  /**
   * Chooses between the send and request controller calls and decides whether source rows react to
   * taps.
   */
  private var sendMode: Boolean = false
  /**
   * True while every source row is visible; the row click handler and selectProfile both flip it,
   * so it must track what the list actually shows.
   */
  private var allAccountsShow: Boolean = false
  private var note: String? = null
  /**
   * Currently selected source; its id and currency are what sendOrRequest submits.
   */
  private var profileSource: ProfileSourceObject? = null
  private var account: AccountObject? = null
  private var validateResult: Validation? = null
  /**
   * Last intent passed to resolveIntent, kept so intentCanceled can cancel it by id.
   */
  private var intent: nexus.wallet.common.Intent? = null
  private var bottomDialog: BottomSheetDialog? = null
  private val accountsLyt = LinearLayout(activity)
  private val infoLyt = LinearLayout(activity)
  val tvTitle = TextView(activity)
  private val actionBtn: Button
  /**
   * One shared modal spinner, shown before each request and dismissed in its callbacks.
   */
  private val progress: AlertDialog = ViewUtils.getProgressDialog(activity)
  private var errorTv = TextView(activity)
  /**
   * Builds, top to bottom: a header with title and close icon, the source rows, a divider, the
   * info rows, the error text, a divider and the action button, then installs it all as the sheet
   * content.
   */
  init {
    val p10 = Utils.dp(10f)
    val p15 = Utils.dp(15f)
    val p20 = Utils.dp(20f)
    val font = Theme.font_2
    bottomDialog = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)
    val containerView = LinearLayout(activity)
    containerView.background = ViewUtils.getRect(Theme.getColor("key_blockView"), p15, p15, 0, 0)
    containerView.orientation = LinearLayout.VERTICAL
    val headLyt = FrameLayout(activity)
    containerView.addView(headLyt, ViewUtils.frameMatchWrap())
    headLyt.setPadding(p20, p15, p20, p15)
    headLyt.background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), p15, p15, 0, 0)
    headLyt.addView(tvTitle, ViewUtils.frameWrapWrap(Gravity.CENTER))
    tvTitle.setTypeface(font, Typeface.BOLD)
    tvTitle.setTextColor(Theme.getColor("key_rowTextBlack"))
    tvTitle.textSize = 16f
    val closeBtn = ImageView(activity)
    headLyt.addView(closeBtn, ViewUtils.frameParams(25, 25, Gravity.END))
    closeBtn.setImageResource(R.drawable.ic_close)
    closeBtn.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
    closeBtn.setColorFilter(Theme.getColor("key_greyColor"))
    closeBtn.setOnClickListener { close() }
    val vertContent = LinearLayout(activity)
    vertContent.orientation = LinearLayout.VERTICAL
    vertContent.gravity = Gravity.CENTER_HORIZONTAL
    containerView.addView(vertContent, ViewUtils.linearMatchMatch())
    accountsLyt.orientation = LinearLayout.VERTICAL
    vertContent.addView(accountsLyt, ViewUtils.linearMatchWrap())
    // Animates rows appearing and disappearing when the source list expands or collapses; parent
    // hierarchy animation is off so only accountsLyt animates.
    val t = LayoutTransition()
    t.setAnimateParentHierarchy(false)
    accountsLyt.layoutTransition = t
    // grey divider view
    val dv = View(activity)
    dv.setBackgroundColor(Theme.getColor("key_dividerGrey"))
    vertContent.addView(dv, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
    infoLyt.setPadding(p20, 0, p20, 0)
    infoLyt.orientation = LinearLayout.VERTICAL
    vertContent.addView(infoLyt, ViewUtils.linearMatchWrap())
    vertContent.addView(errorTv, ViewUtils.linearMatchWrap())
    errorTv.setTypeface(Theme.font_2, Typeface.BOLD)
    // INVISIBLE rather than GONE keeps the error line's space reserved, so showing an error does
    // not shift the button.
    errorTv.visibility = View.INVISIBLE
    errorTv.gravity = Gravity.CENTER
    errorTv.setTextColor(ContextCompat.getColor(activity, R.color.red))
    errorTv.textSize = 16f
    // grey divider view
    val dv1 = View(activity)
    dv1.setBackgroundColor(Theme.getColor("key_dividerGrey"))
    vertContent.addView(dv1, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
    // Action button
    actionBtn = Button(activity)
    actionBtn.isAllCaps = false
    // Placeholder label; show() replaces it with the send or request text for the chosen mode.
    actionBtn.setText(activity.getString(R.string.send)) // send or request
    actionBtn.background = ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(8f))
    actionBtn.textSize = 18f
    actionBtn.setTextColor(Color.WHITE)
    actionBtn.setTypeface(Theme.font_2, Typeface.BOLD)
    val sLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(45f), 0f)
    sLp.setMargins(p20, p10, p20, p10)
    vertContent.addView(actionBtn, sLp)
    actionBtn.setOnClickListener {
      sendOrRequest()
    }
    bottomDialog?.setContentView(containerView, ViewUtils.frameMatchWrap())
  }

  /**
   * True only while the sheet is on screen; request callbacks return early when this is false so a
   * closed sheet gets no updates.
   */
  fun isLive(): Boolean { return (bottomDialog != null && bottomDialog!!.isShowing) }

  /**
   * Rebuilds all source rows, making visible only the row whose id matches the selected source,
   * with its arrow shown.
   */
  private fun addProfileSources(profileSource: ProfileSourceObject, profileSources: ArrayList<ProfileSourceObject>) {
    // remove all views
    accountsLyt.removeAllViews()
    for (profile in profileSources) {
      val view = AccountView(activity)
      view.tag = profile.id
      view.setBackgroundResource(ViewUtils.selectableResId(activity))
      view.showData(profile)
      if (profile.id == profileSource.id) {
        view.arr.visibility = View.VISIBLE
        view.visibility = View.VISIBLE
      } else {
        view.arr.visibility = View.GONE
        view.visibility = View.GONE
      }
      accountsLyt.addView(view, ViewUtils.linearMatchWrap())
      // In send mode a tap works as follows: while collapsed it expands the list; while expanded,
      // a tap on another row validates that row's source, and a tap on the selected row collapses
      // the list. Example: A is selected and the list is collapsed; a tap on A shows A, B and C,
      // and a tap on B calls validate(B).
      if (sendMode) {
        view.isClickable = true
        view.setOnClickListener {
          val clickedProfile = profile /* ProfileSourceObject */
          val selectedProfile = clickedProfile.id /* the id of the clicked profile */
          val savedProfile = this.profileSource /* the selected profile to send money with */
          // The selection does not change here; it moves to the tapped source only inside
          // validate's callbacks, through selectProfile.
          if (allAccountsShow && selectedProfile != savedProfile?.id) {
            validate(profile)
            return@setOnClickListener
          }
          if (allAccountsShow) {
            val n = this.accountsLyt.childCount
            var i = 0
            while (i < n) {
              val v = this.accountsLyt.getChildAt(i) as AccountView
              val id = v.tag
              val profId = this.profileSource?.id
              if (id != profId) v.visibility = View.GONE
              ++i
            }
          } else {
            val n = this.accountsLyt.childCount
            var i = 0
            while (i < n) {
              val v = this.accountsLyt.getChildAt(i)
              v.visibility = View.VISIBLE
              ++i
            }
          }
          // Flipped only for the expand and collapse cases, because the early return above leaves
          // the toggle to selectProfile.
          this.allAccountsShow = !this.allAccountsShow
        }
      } else {
        // request money
        view.isClickable = false
        view.arr.visibility = View.GONE
      }
    }
  }

  /**
   * Validates the current amount against a source: the argument when given, otherwise the selected
   * one. It returns without doing anything when no account id is available. Both the success and
   * error paths move the selection to the validated source.
   */
  private fun validate(profile: ProfileSourceObject? = null) {
    errorTv.visibility = View.INVISIBLE // hide info errors
    val p = if (profile != null) profile else profileSource
    if (p == null || account == null || account!!.accountId == null) return
    progress.show()
    if (sendMode) {
      // The amount is converted with intValue for the source's currency before being sent; the
      // request-mode call below converts it the same way.
      val request = getWalletKit(NCPCore.getInstance()).controller.requestValidateTransferSend(
        null,
        account!!.accountId!!,
        amount.intValue(p.currency),
        p.currency,
        SelectedSource(SelectedSource.ProfileSource(p.id))
      )
        .subscribe({
          if (!isLive()) return@subscribe
          progress.dismiss()
          val transfer = it.transfer
          // A response may carry a transfer, a failure or both; each is handled on its own, so
          // info rows can be refreshed and an error shown together.
          if (transfer != null) {
            // selectProfile is called only when the id actually changes, because it also flips
            // allAccountsShow and would otherwise collapse or expand the list for nothing.
            if (profileSource?.id != p.id) {
              profileSource = p
              selectProfile(p)
            }
            // Send mode reads the send side of the validated transfer; request mode reads
            // transfer.request below.
            addInfo(transfer.send, amount, p.currency)
          }
          val failed = it.failed
          if (failed != null) showError(failed.reason)
        }, {
          if (!isLive()) return@subscribe
          progress.dismiss()
          // On a request error the clicked profile is still selected, the info rows fall back to the
          // placeholder and an error dialog is shown.
          if (profileSource?.id != p.id) {
            profileSource = p
            selectProfile(p)
          }
          addInfo(null, amount, p.currency)
          ViewUtils.showErrorDialog(activity, tvTitle.text.toString(), activity.getString(R.string.transfer_error))
        })
      // Added to the bag so close() disposes a validation still in flight.
      request.addTo(bag)
    } else {
      val request = getWalletKit(NCPCore.getInstance()).controller.requestValidateTransferRequest(
        account!!.accountId!!,
        amount.intValue(p.currency),
        p.currency,
        p.id  /* profile id */
      )
        .subscribe({
          if (!isLive()) return@subscribe
          progress.dismiss()
          val transfer = it.transfer
          if (transfer != null) {
            if (profileSource?.id != p.id) {
              profileSource = p
              selectProfile(p)
            }
            addInfo(transfer.request, amount, p.currency)
          }
          val failed = it.failed
          if (failed != null) showError(failed.reason)
        }, {
          if (!isLive()) return@subscribe
          progress.dismiss()
          if (profileSource?.id != p.id) {
            profileSource = p
            selectProfile(p)
          }
          addInfo(null, amount, p.currency)
          ViewUtils.showErrorDialog(activity, tvTitle.text.toString(), activity.getString(R.string.transfer_error))
        })
      request.addTo(bag)
    }
  }

  /**
   * Uses the first reason present, checked in this order: profile limit, suspension, source
   * limits. Any other limit type gives an empty prefix, leaving only the formatted amount. The
   * error line is made visible at the end whichever branch ran.
   */
  private fun showError(reason: ValidationFailedReasons) {
    if (reason.profileLimitExceeded != null) {
      val limitInfo = reason.profileLimitExceeded!!
      var text = when(limitInfo.type) {
        "yearly" -> activity.getString(R.string.yearly_limit_exceeded)
        "weekly" -> activity.getString(R.string.weekly_limit_exceeded)
        "monthly" -> activity.getString(R.string.monthly_limit_exceeded)
        "daily" -> activity.getString(R.string.daily_limit_exceeded)
        else -> ""
      }
      // Example: type "daily" with amount 500 in a currency yields the daily-limit text followed
      // by that formatted amount.
      text = "$text ${formattedAmount(limitInfo.amount, limitInfo.currency)}"
      errorTv.text = text
    } else if (reason.profileSuspended != null) {
      errorTv.text = activity.getString(R.string.profile_suspended)
    } else if (reason.sourceNotWithinLimits != null || reason.profileSourceNotWithinLimits != null) {
      val topup = if (reason.sourceNotWithinLimits != null) reason.sourceNotWithinLimits else reason.profileSourceNotWithinLimits
      val amountTitle = formattedAmount(topup!!.amount, topup.currency)
      // If the amount is below the source minimum, the minimum message names the minimum;
      // otherwise the maximum message names the maximum. Example: amount 5 with min 10 gives the
      // minimum message showing 5 and 10.
      val text = if (topup.amount < topup.min) {
        String.format(activity.getString(R.string.topup_min_error), amountTitle, formattedAmount(topup.min, topup.currency))
      } else {
        String.format(activity.getString(R.string.topup_max_error), amountTitle, formattedAmount(topup.max, topup.currency))
      }
      errorTv.text = text
    }
    errorTv.visibility = View.VISIBLE
  }
  /**
   * Makes the profile the selection and updates the arrows and row visibility. It is reached from
   * validate's callbacks after a tap on a non-selected row, which is visible only while the list
   * is expanded.
   */
  private fun selectProfile(profile: ProfileSourceObject) {
    // mark the selected profile and toggle the expanded list
    this.profileSource = profile
    val n = accountsLyt.childCount
    var i = 0
    while (i < n) {
      val v = accountsLyt.getChildAt(i) as AccountView
      // Expanded case: every row except the selected one is hidden, collapsing the list onto the
      // new choice.
      if (allAccountsShow) {
        if (v.tag != profile.id) {
          v.arr.visibility = View.GONE
          v.visibility = View.GONE
        } else {
          v.arr.visibility = View.VISIBLE
          v.visibility = View.VISIBLE
        }
      } else {
        if (v.tag != profile.id) {
          v.arr.visibility = View.GONE
        } else {
          v.arr.visibility = View.VISIBLE
        }
        v.visibility = View.GONE
      }
      ++i
    }
    // Flipped together with the visibility changes above so the next row tap sees the matching
    // state.
    this.allAccountsShow = !this.allAccountsShow // toggle
  }

  /**
   * Clears and rebuilds the info rows. The total row always shows the dialog's own amount in the
   * given currency; it is never read from the validation result.
   */
  private fun addInfo(result: Validation?, total: Double, amountCurrency: Currency) {
    infoLyt.removeAllViews()
    val totalStr = formattedAmount(total, amountCurrency)
    if (result == null) {
      // validate has not been called yet
      val fee = InfoView(activity, activity.getString(R.string.fee), "0.00 ${amountCurrency.description}", 18, Theme.getColor("key_greyColor"), Theme.getColor("key_greyColor"))
      infoLyt.addView(fee, ViewUtils.linearMatchWrap())

      val totalView = InfoView(activity, activity.getString(R.string.total), totalStr, 22, Theme.getColor("key_rowTextBlack"), Theme.getColor("key_rowTextBlack"))
      infoLyt.addView(totalView, ViewUtils.linearMatchWrap())
    } else {
      // One row per fee, each shown as a deduction. Example: fees of 1.50 and a result amount of
      // 98.50 with total 100 give rows "-1.50", credit 98.50 and total 100.
      for (fee in result.fees) {
        val feeStr = formattedAmount(fee.amount, fee.currency)
        val info = InfoView(activity, "${activity.getString(R.string.fee)}: ${fee.label}", "-${feeStr}", 16, Theme.getColor("key_rowTextBlack"), Theme.getColor("key_greyColor"))
        infoLyt.addView(info, ViewUtils.linearMatchWrap())
      }
  
      // Conversion rows appear only when the result includes a conversion: origin amount to
      // converted amount, then the rate formatted in the target currency.
      if (result.conversion != null) {
        val orgAmount = formattedAmount(result.conversion!!.originAmount, result.conversion!!.originCurrency)
        val conAmount = formattedAmount(result.conversion!!.amount, result.conversion!!.currency)
        val convInfo = InfoView(activity, activity.getString(R.string.conversion), "-$orgAmount -> $conAmount", 16, Theme.getColor("key_rowTextBlack"), Theme.getColor("key_greyColor"))
        infoLyt.addView(convInfo, ViewUtils.linearMatchWrap())
        
        val rateAmount = formattedAmount(result.conversion!!.rate, result.conversion!!.currency)
        val rateInfo = InfoView(activity, activity.getString(R.string.conversion_rate), rateAmount, 16, Theme.getColor("key_rowTextBlack"), Theme.getColor("key_greyColor"))
        infoLyt.addView(rateInfo, ViewUtils.linearMatchWrap())
      }
  
      val creditAmount = formattedAmount(result.amount, result.currency)
      val infoX = InfoView(activity, activity.getString(R.string.credit_amount), creditAmount, 16, Theme.getColor("key_rowTextBlack"), Theme.getColor("key_primaryColor"))
      infoLyt.addView(infoX, ViewUtils.linearMatchWrap())
  
      val totalInfo = InfoView(activity, activity.getString(R.string.total), totalStr, 16, Theme.getColor("key_rowTextBlack"), Theme.getColor("key_rowTextBlack"))
      infoLyt.addView(totalInfo, ViewUtils.linearMatchWrap())
    }
  }

  /**
   * Submits the transfer for the selected source. It returns without doing anything unless an
   * account id and a selected source are present. The amount is converted with the selected
   * source's currency, and the resulting intent goes to resolveIntent.
   */
  private fun sendOrRequest() {
    if (account == null || account!!.accountId == null || profileSource == null) return
    val amountValue = amount.intValue(profileSource!!.currency)
    val request: Observable<Intent>
    if (sendMode) {
      request = getWalletKit(NCPCore.getInstance()).controller.requestIntentTransferSend(
        null,
        account!!.accountId!!,
        amountValue,
        profileSource!!.currency,
        SelectedSource(SelectedSource.ProfileSource(profileSource!!.id))
      )
    } else {
      request = getWalletKit(NCPCore.getInstance()).controller.requestIntentTransferRequest(
        account!!.accountId!!,
        amountValue,
        profileSource!!.currency,
        profileSource!!.id
      )
    }
    progress.show()
    // Added to the bag so close() disposes a submission still in flight.
    bag.add(request
      .subscribe({
        if (!isLive()) return@subscribe
        progress.dismiss()
        resolveIntent(it)
      }, {
        if (!isLive()) return@subscribe
        progress.dismiss()
        ViewUtils.showErrorDialog(activity, tvTitle.text.toString(), activity.getString(R.string.transfer_error))
      })
    )
  }

  /**
   * Stores the intent and reacts to its state string. States with empty branches do nothing, so
   * any open spinner stays as it is. An unlisted state is ignored.
   */
  fun resolveIntent(intent: Intent) {
    this.intent = intent
    when (intent.state) {
      "created" -> {
      }
      "action" -> {
        // open the action in the wallet browser
        progress.dismiss()
        // Requires a current account on the core instance; the !! throws if there is none.
        val url = Utils.generateIntentUrl(intent.id, NCPCore.getInstance().currentAccount!!.accountId)
        // Passes this dialog as the browser's listener so it receives getUpdatedIntent or
        // intentCanceled when the browser finishes.
        nexus.wallet.ui.WalletBrowserActivity.getInstance(activity, url, intent.id, this)
      }
      "completed" -> {
        progress.dismiss()
        val tr = intent.transfer
        if (tr != null) {
          // Maps the transfer state onto the same string for each listed value; any other value
          // stays "created". Example: "sent" stays "sent", while an unlisted state becomes
          // "created".
          var walletIntentState = "created"
          when (tr.state) {
            "created"    -> walletIntentState = "created"
            "requesting" -> walletIntentState = "requesting"
            "requesting_failed" -> walletIntentState = "requesting_failed"
            "sending"    -> walletIntentState = "sending"
            "sent"       -> walletIntentState = "sent"
            "sending_failed" -> walletIntentState = "sending_failed"
            "rejected"   -> walletIntentState = "rejected"
            "accepting"  -> walletIntentState = "accepting"
            "accepted"   -> walletIntentState = "accepted"
            "accepting_failed" -> walletIntentState = "accepting_failed"
            "cancelled"  -> walletIntentState = "cancelled"
          }

          // Any transfer type other than "send" is reported as "request".
          val media = PublicMessage.MessageMedia.MediaWallet(
            tr.id,
            if (tr.type == "send") "send" else "request",
            tr.payer,
            tr.payee,
            tr.amount,
            tr.currency.name,
            tr.description,
            walletIntentState,
            tr.createdAt,
            tr.completedAt
          )
          // Hands the finished transfer, its update time and the note from show() to the listener,
          // if one is set.
          listener?.transferView(media, tr.updatedAt, note)
        }
        // The success alert is shown even when the intent carries no transfer; its callback closes
        // the sheet.
        ViewUtils.showAlertDialog(
          activity, tvTitle.text.toString(), activity.getString(R.string.transfer_cuccess), { close() })
      }
      "confirmation" -> {
      }
      "processing" -> {
      }
      "paymentSource" -> {
      }
      "pending" -> {
      }
      "initiated" -> {
      }
      "rejected" -> {
        progress.dismiss()
        ViewUtils.showErrorDialog(activity, activity.getString(R.string.transfer), activity.getString(R.string.transfer_rejected))
      }
      "cancelled" -> {
        progress.dismiss()
        ViewUtils.showErrorDialog(activity, activity.getString(R.string.transfer), activity.getString(R.string.transfer_canceled))
      }
      "failed" -> {
        progress.dismiss()
        ViewUtils.showErrorDialog(activity, activity.getString(R.string.transfer), activity.getString(R.string.transfer_failed))
      }
    }
  }

  /**
   * Called by the wallet browser. After a 1000 ms delay on the main thread it fetches the intent
   * by id and resolves it again, which can lead back to the browser if the state is still
   * "action".
   */
  override fun getUpdatedIntent(intentId: String) {
    progress.show()
    Handler(Looper.getMainLooper()).postDelayed({
      bag.add(
        getWalletKit(NCPCore.getInstance()).controller.requestIntentGet(intentId)
          .subscribe({
            if (!isLive()) return@subscribe
            // resolveIntent runs before the dismiss because several of its branches rely on the
            // spinner still being up.
            resolveIntent(it)
            progress.dismiss()
          }, {
            if (!isLive()) return@subscribe
            progress.dismiss()
            ViewUtils.showErrorDialog(activity, tvTitle.text.toString(), activity.getString(R.string.transfer_error))
          })
      )
    }, 1000)
  }
  
  /**
   * Asks the controller to cancel the last resolved intent; nothing is sent when no intent or id
   * has been stored, and no result is handled.
   */
  override fun intentCanceled() {
    if (this.intent != null && this.intent!!.id != null) {
      getWalletKit(NCPCore.getInstance()).controller.sendIntentCancel(this.intent!!.id!!)
    }
  }

  /**
   * Fields are set before addProfileSources because it reads sendMode to decide whether rows react
   * to taps. A validation passed in is rendered directly; otherwise placeholder rows appear and
   * validate() runs against the given source.
   */
  fun show(sendMode: Boolean, account: AccountObject, amount: Double, note: String?, profileSource: ProfileSourceObject, profileSources: ArrayList<ProfileSourceObject>, validateResult: Validation?) {
    super.show()
    this.sendMode = sendMode
    this.validateResult = validateResult
    this.note = note
    this.account = account
    this.amount = amount
    this.profileSource = profileSource
    this.profileSources = profileSources
    if (sendMode) {
      tvTitle.text = activity.getString(R.string.money_transfer)
      actionBtn.text = activity.getString(R.string.send)
    } else {
      tvTitle.text = activity.getString(R.string.money_transfer)
      actionBtn.text = activity.getString(R.string.request)
    }
    addProfileSources(profileSource, profileSources)
    val state = bottomDialog?.behavior
    // Opens the sheet fully expanded so the action button is visible without dragging.
    state?.state = BottomSheetBehavior.STATE_EXPANDED
    bottomDialog?.show()
    bottomDialog?.window?.setNavigationBarColor(Theme.getColor("key_whiteBackground"))
    if (validateResult != null) {
      addInfo(validateResult, amount, profileSource.currency)
    } else {
      addInfo(null, amount, profileSource.currency) // initial info view
      validate()
    }
  }
  /**
   * Dismisses the sheet and disposes pending subscriptions; clear() rather than dispose() leaves
   * the bag usable if show() is called again.
   */
  fun close() {
    bottomDialog?.dismiss()
    bag.clear()
  }

  companion object {
    /**
     * Plain factory; each call builds a new dialog with its own views and subscriptions.
     */
    fun getInstance(activity: Activity, listener: TransferViewListener?): TransferViewDialog {
      return TransferViewDialog(activity, listener)
    }
  }
}
