/*
 * Builds and shows a bottom sheet where the user picks an online presence state or opens the
 * custom status editor. showDialog assembles the whole view tree in code: a header, a card with
 * one row per entry of a fixed state array, and a custom-status row seeded from the account's
 * current emoji and text. Tapping a state row closes the sheet and, when the core is connected,
 * sends a presence request whose outcome is reported by toast. The clear icon sends a request with
 * empty status fields while the progress dialog is shown. Both requests add their subscriptions to
 * the same disposable bag.
 */
package us.jalrelin.app.ui.bottomsheets

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlin.jvm.JvmStatic

import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.publicmethods.PublicProfile.OnlineState
import nexus.core.methods.publicmethods.PublicProfile.OnlineState.*
import nexus.core.models.AccountObject

import us.jalrelin.app.R
import us.jalrelin.app.ui.settings.account.EditStatusFragment
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

/**
 * The fragment supplies the activity for every view and the navigation target. Because
 * progressDialog is initialised during construction through requireActivity, the fragment must
 * already be attached when an instance is created, or construction throws.
 */
class CustomStatusDialog(private val fragment: BaseFragment) : BaseDialog() {

    /**
     * Holds the subscriptions from both the state-row requests and the clear request.
     */
    private val bag = CompositeDisposable()

    /**
     * The account is read only once, to seed the custom-status row. Later changes to it are not
     * reflected, apart from the reset done by the clear handler.
     */
    fun showDialog(account: AccountObject) {
        super.show()

        val activity = fragment.requireActivity()
        val dp10 = AndroidUtils.dp(10f)
        val dp5 = AndroidUtils.dp(5f)
        val dp15 = AndroidUtils.dp(15f)

        // This array sets both which rows appear and their order. OFF is handled by the mapping
        // helpers but is not offered as a choice.
        val states = arrayOf(
            PublicProfile.OnlineState.ON,
            PublicProfile.OnlineState.IDL,
            PublicProfile.OnlineState.DND,
            PublicProfile.OnlineState.INV
        )
        val dialog = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)

        val layout = LinearLayout(activity)
        layout.background = ViewUtils.getRect(Theme.getColor("key_mainBackground"), dp15, dp15, 0, 0)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewUtils.linearMatchWrap()

        val tvHead = TextView(activity)
        layout.addView(tvHead, ViewUtils.linearMatchWrap())
        tvHead.setTypeface(AppUtils.getFont(), Typeface.BOLD)
        tvHead.setText(R.string.set_status)
        tvHead.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvHead.setPadding(AndroidUtils.dp(20f), dp10, dp10, dp10)
        tvHead.background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), dp15, dp15, 0, 0)

        val statusCard = LinearLayout(activity)
        statusCard.orientation = LinearLayout.VERTICAL
        statusCard.background = ViewUtils.getRect(Theme.getColor("key_blockView"), dp10, dp10, 0, 0)
        val cLp = ViewUtils.linearMatchWrap()
        cLp.setMargins(AndroidUtils.dp(20f), dp15, AndroidUtils.dp(20f), dp5)
        layout.addView(statusCard, cLp)

        // The index is kept only to skip the divider after the last row, so four states give three
        // dividers.
        for (i in states.indices) {
            val state = states[i]
            val item = RowProfileItem(activity)
            statusCard.addView(item, ViewUtils.linearMatchWrap())
            item.image.setPadding(AndroidUtils.dp(6f), 0, AndroidUtils.dp(6f), 0)
            item.arrow.visibility = View.GONE
            item.setName(getStatusString(activity, state))
            item.setImage(getStateResImg(state.name))
            // The sheet is dismissed before the connectivity check. When the core is not
            // connected, the tap just closes the sheet, with no request and no message.
            item.setOnClickListener {
                dialog.dismiss()
                if (AppUtils.isCoreConnected(activity)) {
                    // Only the state name is sent here. The other three arguments are null,
                    // whereas the clear request passes empty strings in the second and third
                    // positions.
                    bag.add(NCPCore.getInstance().getAccount().requestSetPresence(state.name, null, null, null)
                        .subscribe({
                            AppUtils.toast(activity, R.string.your_status_updated)
                        }, {
                            AppUtils.toast(activity, R.string.update_status_failed)
                        }))
                }
            }
            if (i < states.size - 1) {
                val dv = View(activity)
                dv.setBackgroundColor(Theme.getColor("key_dividerGrey"))
                val lp = ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 1f)
                // The start margin insets each divider from the row's leading edge, so it spans
                // only the text area.
                lp.marginStart = AndroidUtils.dp(70f)
                statusCard.addView(dv, lp)
            }
        }
        val customCard = LinearLayout(activity)
        val cLp2 = ViewUtils.linearMatchWrap()
        customCard.background = ViewUtils.getRect(Theme.getColor("key_blockView"), 0, 0, dp10, dp10)
        cLp2.setMargins(AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f), AndroidUtils.dp(30f))
        layout.addView(customCard, cLp2)

        val customStatus = LinearLayout(activity)
        customCard.addView(customStatus, ViewUtils.linearMatchWrap())
        customStatus.setPadding(AndroidUtils.dp(20f), AndroidUtils.dp(5f), dp10, AndroidUtils.dp(5f))
        customStatus.setBackgroundResource(ViewUtils.selectableResId(activity))
        customStatus.orientation = LinearLayout.HORIZONTAL
        customStatus.gravity = Gravity.CENTER_VERTICAL
        // This handler has no connectivity check, unlike the state rows. It closes the sheet only
        // if it is still showing, then navigates to the editor.
        customStatus.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
            fragment.pushFragment(EditStatusFragment.getInstance())
        }
        val tvEmoji = ChatTextView(activity)
        customStatus.addView(tvEmoji, ViewUtils.linearWrapWrap())
        tvEmoji.setEmojiSize(AndroidUtils.dp(25f))
        tvEmoji.gravity = Gravity.CENTER

        val emojiImg = ImageView(activity)
        customStatus.addView(emojiImg, ViewUtils.linearParams(30, 30))
        emojiImg.setImageResource(R.drawable.ic_emoji)
        emojiImg.visibility = View.GONE
        emojiImg.setColorFilter(Theme.getColor("key_rowTextBlack"))

        val statusTv = ChatTextView(activity)
        customStatus.addView(statusTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // TextView applies its filters in setText as well, so a stored status longer than 256
        // characters is cut before it is displayed and ellipsized.
        statusTv.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
        statusTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        statusTv.ellipsize = TextUtils.TruncateAt.END
        statusTv.setEmojiSize(AndroidUtils.dp(25f))
        statusTv.isSingleLine = true
        statusTv.setText(R.string.set_custom_status)
        statusTv.setPadding(AndroidUtils.dp(12f), 0, 0, 0)
        // Worked case: an empty customStatus with emoji set to a smiley gives the placeholder
        // text, the smiley shown in tvEmoji, and showClear true. When both are empty, the
        // placeholder and the grey emoji icon show and showClear stays false.
        var showClear = false
        var emoji = ""
        var status = ""
        // isEmpty is true for both null and "", so the !! in the else branch only ever sees a
        // non-null value.
        if (TextUtils.isEmpty(account.customStatus)) {
            status = activity.getString(R.string.set_custom_status)
        } else {
            showClear = true
            status = account.customStatus!!
        }
        if (TextUtils.isEmpty(account.emoji)) {
            emojiImg.visibility = View.VISIBLE
            tvEmoji.visibility = View.GONE
        } else {
            showClear = true
            emoji = account.emoji!!
            emojiImg.visibility = View.GONE
            tvEmoji.visibility = View.VISIBLE
        }
        statusTv.text = status
        tvEmoji.text = emoji

        val clearImg = ImageView(activity)
        customStatus.addView(clearImg, ViewUtils.linearParams(40, 40))
        clearImg.setPadding(AndroidUtils.dp(8f), 0, AndroidUtils.dp(8f), 0)
        clearImg.setImageResource(R.drawable.ic_close)
        clearImg.setColorFilter(Theme.getColor("key_greyColor"))
        clearImg.isClickable = true
        // INVISIBLE rather than GONE keeps the icon's space, so the row's layout is the same
        // whether or not there is anything to clear.
        clearImg.visibility = if (showClear) View.VISIBLE else View.INVISIBLE
        clearImg.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        // Clears the custom status text and emoji
        clearImg.setOnClickListener {
            // This is the shared progress dialog from the field below. It is dismissed on both the
            // success path and the error path.
            progressDialog.show()
            bag.add(NCPCore.getInstance().getAccount().requestSetPresence(null, "", "", null)
                .subscribe(
                    {
                        progressDialog.dismiss()
                        // Only the views in this open sheet are reset on success. The icon itself
                        // keeps its current visibility.
                        tvEmoji.text = ""
                        emojiImg.visibility = View.VISIBLE
                        statusTv.setText(R.string.set_custom_status)
                    },
                    {
                        progressDialog.dismiss()
                        val er = activity.getString(R.string.error)
                        val details = activity.getString(nexus.chatui.R.string.request_error_repeat)
                        // A failed clear leaves the row showing the old status and emoji, and
                        // reports the failure through an error dialog instead of a toast.
                        ViewUtils.showErrorDialog(activity, er, details, false)
                    }))
        }
        // The content is set before show. The window calls come afterwards and are null-safe
        // because the dialog may not expose a window.
        dialog.setContentView(layout)
        dialog.show()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialog.window?.navigationBarColor = Theme.getColor("key_mainBackground")
    }

    /**
     * The dialog is created eagerly once per instance, at construction time, and reused by every
     * clear request.
     */
    val progressDialog: AlertDialog = ViewUtils.getProgressDialog(fragment.requireActivity())

    companion object {

        @JvmStatic
        fun getInstance(fragment: BaseFragment) = CustomStatusDialog(fragment)

        @JvmStatic
        fun getStatusString(ctx: Context, state: PublicProfile.OnlineState): String =
            ctx.getString(
                when (state) {
                    INV, OFF -> R.string.invisible
                    ON -> R.string.online
                    IDL -> R.string.idle
                    DND -> R.string.dnd
                    else -> R.string.invisible
                }
            )

        @JvmStatic
        fun getStateResImg(state: String?): Int {
            var img = R.drawable.ic_invisible
            state?.let {
                OnlineState.valueOf(it).apply {
                    img = when (this) {
                        INV, OFF -> R.drawable.ic_invisible
                        ON -> R.drawable.ic_online
                        IDL -> R.drawable.ic_idle
                        DND -> R.drawable.ic_dnd
                        else -> R.drawable.ic_invisible
                    }
                }
            }
            return img
        }
    }
}
