/*
 * Builds a call-participant list row entirely in code: an avatar with a red mic-off badge over its
 * bottom-end corner, a bold name above an optional grey status line, an outlined invite label and
 * a small spinner. Only the avatar is set through a method. The badge, status line, invite label
 * and spinner all start hidden and are public fields, so the owner sets their text and visibility
 * directly.
 */
package nexus.call.ui.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.getCircledBitmap
import nexus.call.R

class RowCallParticipants(
    var ctx: Context
): LinearLayout(ctx) {
    private lateinit var avatar: ImageView
    /**
     * These views are public and lateinit so callers can toggle them, and init assigns every one,
     * so they are usable as soon as the constructor returns.
     */
    lateinit var mute: ImageView
    lateinit var nameTv: TextView
    lateinit var progressBar: ProgressBar
    lateinit var stateTv: TextView
    lateinit var inviteBtn: TextView

    init {
        val p10 = Theme.dp(10f)
        val p5 = Theme.dp(5f)
        val p2 = Theme.dp(2f)

        setBackgroundResource(ViewUtils.selectableResId(ctx))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans its parent's width and is
        // only as tall as its content.
        layoutParams = LayoutParams(-1, -2)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Theme.dp(20f), Theme.dp(3f), Theme.dp(20f), Theme.dp(3f))

        // A FrameLayout stacks its children, so the mute badge added after the avatar draws on top
        // of it.
        val frameImg = FrameLayout(ctx)
        addView(frameImg, LayoutParams(-2, -2))

        avatar = ImageView(ctx)
        val aLp = ViewUtils.frameParams(35, 35)
        aLp.setMargins(p2, p2, p2, p2)
        frameImg.addView(avatar, aLp)

        avatar.isClickable = false
        avatar.setImageResource(R.drawable.ic_avatar)

        mute = ImageView(ctx)
        val mLp = ViewUtils.frameParams(17, 17, Gravity.BOTTOM or Gravity.END)
        frameImg.addView(mute, mLp)
        mute.isClickable = false
        mute.setPadding(p2, 0, p2, 0)
        mute.setColorFilter(Color.WHITE)
        mute.visibility = View.GONE
        mute.background = ViewUtils.getCircle(Color.RED)
        mute.setImageResource(R.drawable.ic_mic_off)

        val nameLyt = LinearLayout(ctx).apply {
            orientation = VERTICAL
            setPadding(p10, 0, p10, 0)
        }
        // With zero width and weight 1, the name column takes whatever width the avatar, invite
        // label and spinner leave over.
        addView(nameLyt, ViewUtils.linearParams(0, -2, 1f))

        nameTv = TextView(ctx)
        nameLyt.addView(nameTv, ViewUtils.linearMatchWrap())
        // One line with an end ellipsis stops a long name from making the row taller; the name is
        // cut off with an ellipsis instead.
        nameTv.setSingleLine()
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextColor(Color.WHITE)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        stateTv = TextView(ctx)
        nameLyt.addView(stateTv, ViewUtils.linearMatchWrap())
        stateTv.setSingleLine()
        stateTv.visibility = View.GONE
        stateTv.ellipsize = TextUtils.TruncateAt.END
        stateTv.setTypeface(Theme.font_2)
        stateTv.setTextColor(Theme.getColor("key_greyColor"))
        stateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        inviteBtn = TextView(ctx)
        addView(inviteBtn, LayoutParams(-2, -2))
        inviteBtn.setSingleLine()
        inviteBtn.setText(R.string.call_invite)
        inviteBtn.setPadding(p10, p2, p10, Theme.dp(3f))
        inviteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        inviteBtn.setTextColor(Color.WHITE)
        inviteBtn.setTypeface(Theme.font_2)
        inviteBtn.visibility = View.GONE
        inviteBtn.background = ViewUtils.getRect(Color.TRANSPARENT, p5, Color.WHITE)

        // The spinner is added last, so when it is shown it sits at the row's far end, after the
        // invite label.
        progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall)
        addView(progressBar, LayoutParams(-2, -2))
        progressBar.visibility = View.GONE
    }

    /**
     * Shows the image at path, cut to a circle. A null path, or a file that BitmapFactory cannot
     * decode, falls back to a placeholder built from name.
     */
    fun showImage(path: String?,name: String?) {
        path?.let {
            // setImageBitmap returns Unit, so a successful decode makes the whole chain non-null
            // and skips the fallback. A null from decodeFile passes out through both let calls and
            // reaches the ?: branch.
            BitmapFactory.decodeFile(it)?.let { bitmap ->
                avatar.setImageBitmap(bitmap.getCircledBitmap())
            }
        } ?: avatar.setImageDrawable(ViewUtils.getEmptyAvatar(name))
    }
}
