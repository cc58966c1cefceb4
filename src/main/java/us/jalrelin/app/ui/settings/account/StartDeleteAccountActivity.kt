/*
 * Shows a scrollable, code-built screen of warnings before an account is deleted, and starts the
 * deletion only after the user confirms an alert. Confirming runs checkPassword on a coroutine,
 * which reads whether the account has a password. With a password, a sheet lets the user pick
 * deletion by code or by password; without one, sendCode runs directly. sendCode fetches the
 * current account through an Rx chain, requests a code to its primary number and passes the
 * response to DeleteAccountActivity, and each failure goes to requestFailed. Rx subscriptions
 * collect in bag and the coroutine is kept in checkPasswordJob, so onDestroy can stop both.
 */
package us.jalrelin.app.ui.settings.account

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.auth.AuthSendCode
import nexus.core.models.AccountObject

import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.ui.widgets.rows.RowTextWithDot
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class StartDeleteAccountActivity : BaseActivity() {
    /**
     * Holds both the outer current-account subscription and the nested send-code subscription, so
     * a single clear in onDestroy disposes them together.
     */
    private val bag = CompositeDisposable()
    /**
     * Kept so onDestroy can cancel a password check that is still running; each call to
     * checkPassword stores its new job here.
     */
    private var checkPasswordJob: Job? = null

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dp10 = AndroidUtils.dp(10F)
        val dp5 = AndroidUtils.dp(5F)

        val context: Context = this
        val scrollView = ScrollView(context)
        scrollView.layoutParams = ViewUtils.scrollMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        // With fillViewport set, the column is stretched to at least the screen height when the
        // warnings are shorter than the screen.
        scrollView.isFillViewport = true
        setContentView(scrollView)
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setActivityTitle(getString(R.string.account_deleting), true)

        val mainLinear = LinearLayout(context)
        scrollView.addView(mainLinear, ViewUtils.scrollMatchWrap())
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.isFocusableInTouchMode = true
        mainLinear.isFocusable = true

        val icon = ImageView(context)
        icon.setImageResource(nexus.billing.R.drawable.ic_plan_warning)
        // The color filter tints the warning drawable red whatever its own colors are.
        icon.setColorFilter(Color.RED)
        mainLinear.addView(icon, ViewUtils.linearParams(100, 100).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(0, AndroidUtils.dp(20f), 0, dp10)
        })

        val tvDeleteInfo = TextView(context)
        mainLinear.addView(tvDeleteInfo, ViewUtils.linearMatchWrap())
        tvDeleteInfo.setTypeface(AppUtils.getFont(), Typeface.BOLD)
        tvDeleteInfo.setText(R.string.del_acc_desc)
        tvDeleteInfo.setTextColor(theme.getColor("key_rowTextBlack"))
        tvDeleteInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvDeleteInfo.setPadding(ViewUtils.getCardMargin(), dp10, ViewUtils.getCardMargin(), dp5)

        val rowWarning0 = RowTextWithDot(context)
        mainLinear.addView(rowWarning0, ViewUtils.linearMatchWrap())
        rowWarning0.nameTv.setText(R.string.del_acc_desc0)

        val rowWarning1 = RowTextWithDot(context)
        mainLinear.addView(rowWarning1, ViewUtils.linearMatchWrap())
        rowWarning1.nameTv.setText(R.string.del_acc_desc1)

        // The third warning row is added only when AppUtils.isSalom() returns false, so the screen
        // shows either three or four dotted rows above the note.
        if (!AppUtils.isSalom()) {
            val rowWarning2 = RowTextWithDot(context)
            mainLinear.addView(rowWarning2, ViewUtils.linearMatchWrap())
            rowWarning2.nameTv.setText(R.string.del_acc_desc2)
        }

        val rowWarning3 = RowTextWithDot(context)
        mainLinear.addView(rowWarning3, ViewUtils.linearMatchWrap())
        rowWarning3.nameTv.setText(R.string.del_acc_desc3)

        val tvDesc = TextView(context)
        mainLinear.addView(tvDesc, ViewUtils.linearMatchWrap())
        tvDesc.setTypeface(AppUtils.getFont(), Typeface.BOLD)
        // Builds the label from the note string plus a colon and a space, so a note string of
        // "Note" gives "Note: ".
        tvDesc.text = String.format("%s: ", getString(nexus.wallet.R.string.note))
        tvDesc.setTextColor(theme.getColor("key_rowTextBlack"))
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvDesc.setPadding(ViewUtils.getCardMargin(), dp10, ViewUtils.getCardMargin(), dp5)

        val rowWarning4 = RowTextWithDot(context)
        mainLinear.addView(rowWarning4, ViewUtils.linearMatchWrap())
        rowWarning4.nameTv.setText(R.string.del_acc_desc4)

        // The card holds the one red, centered row that starts deletion; the row's image is hidden
        // so only its text shows.
        val deleteCard = CardView(context)
        mainLinear.addView(deleteCard, ViewUtils.linearMatchWrap().apply {
             setMargins(ViewUtils.getCardMargin(), dp10, ViewUtils.getCardMargin(), dp10)
        })
        deleteCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        deleteCard.radius = ViewUtils.getCardRadius()
        deleteCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        val rowDelete = RowProfileItem(context)
        rowDelete.setName(R.string.i_accept_risk)
        rowDelete.nameTv.gravity = Gravity.CENTER
        rowDelete.nameTv.setTextColor(Color.RED)
        rowDelete.image.visibility = View.GONE
        deleteCard.addView(rowDelete, ViewUtils.cardMatchWrap())
        // Only the positive button moves on to checkPassword, while cancel just dismisses the
        // alert; the created alert is stored in the inherited dialog property before it is shown.
        rowDelete.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.delete_account)
            builder.setMessage(R.string.pre_delete_account_dialog)
            builder.setPositiveButton(R.string.ok) { _, _ -> this.checkPassword() }
            builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            dialog = builder.create()
            dialog?.show()
        }
    }

    private fun checkPassword() {
        // Runs on the IO dispatcher so the account-settings read stays off the main thread, and it
        // switches to Main with withContext both before and after that read to touch the progress
        // dialog.
        checkPasswordJob = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                progressDialog.show()
            }
            // Any null along the settings chain makes the comparison false, so a missing settings
            // object is treated as having no password and leads straight to sendCode.
            val hasPassword = getAccount(NCPCore.getInstance()).getAccountSettings()?.settingsParams?.user?.authInfo?.hasPassword == true
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                // With a password set, let the user choose between a code and the password
                if (hasPassword) {
                    val items = ArrayList<SelectMenuItem>()
                    items.add(SelectMenuItem(getString(R.string.delete_by_code), R.drawable.ic_lock_bg))
                    items.add(SelectMenuItem(getString(R.string.deleting_with_password), R.drawable.ic_password))
                    // Index 0 is the code entry and any other index is the password entry,
                    // matching the order the items were added; the password path opens
                    // DeleteAccountActivity with a null response instead of a send-code response.
                    SelectMenuSheet(this@StartDeleteAccountActivity, getString(R.string.delete_account), items, false)
                        .showDialog { option ->
                            if (option == 0) sendCode() else DeleteAccountActivity.getInstance(this@StartDeleteAccountActivity, null)
                        }
                } else { sendCode() }
            }
        }
    }

    /**
     * When AppUtils.isCoreConnected returns false, nothing happens at all: no progress dialog, no
     * request and no error message.
     */
    fun sendCode() {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            // If reading the current account fails, the progress dialog is dismissed and the
            // retry error is shown.
            bag.add(getAccount(NCPCore.getInstance()).getCurrentAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ accountObject: AccountObject ->
                        if (accountObject.primaryNumber != null) {
                            // Asks the session controller to send a code to the primary number
                            // with the "PHONE" type; when the primary number is null, no request
                            // is made and requestFailed runs at once.
                            bag.add(getSession(NCPCore.getInstance()).requestSendCode(
                                    accountObject.primaryNumber,
                                    "PHONE"
                                ).subscribe ({ response: AuthSendCode.Response ->
                                        progressDialog.dismiss()
                                        // Only this success path passes a real send-code response
                                        // to DeleteAccountActivity.
                                        DeleteAccountActivity.getInstance(this, response)
                                    }) { requestFailed() })
                        } else {
                            requestFailed()
                        }
                    }) { requestFailed() })
        }
    }

    /** Dismisses the progress dialog and shows the retry error. */
    private fun requestFailed() {
        // Shared by all three failure points in sendCode: the inner request error, a null primary
        // number and the outer account error.
        progressDialog.dismiss()
        ViewUtils.showDialog(
          this,
          null,
          getString(nexus.chatui.R.string.request_error_repeat),
          null
        )
    }

    override fun onDestroy() {
        // clear disposes any pending account and send-code subscriptions but leaves bag usable,
        // and the cancel stops a running password check before its Main-thread steps can touch the
        // closing activity.
        bag.clear()
        checkPasswordJob?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Holds the simple class name, "StartDeleteAccountActivity".
         */
        val TAG: String = StartDeleteAccountActivity::class.java.simpleName
    }
}
