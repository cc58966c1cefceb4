/*
 * A vertical tile for an account: a 50-unit frame containing the avatar, with a hidden check box
 * at its top-left, and a small bold single-line name centred below it. showData fills the avatar
 * and the name from an AccountObject. The check box's visibility is left for callers to change.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.CheckBox
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.widgets.AvatarImageView
import nexus.core.models.AccountObject

class RowPopularAccount(var ctx: Context): LinearLayout(ctx)
{
    val avatar: AvatarImageView
    val check: CheckBox
    val name: TextView

    init
    {
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        isClickable = true
        isFocusable = true
        orientation = VERTICAL
        
        val frame = FrameLayout(ctx)
        addView(frame, ViewUtils.frameParams(50, 50))

        avatar = AvatarImageView(ctx)
        frame.addView(avatar, ViewUtils.frameMatchMatch())

        check = CheckBox(context, R.drawable.ic_check)

        // The check box is pinned to the frame's top-left corner. Clipping is turned off on the
        // frame so the check's border is not cut at the frame edge.
        val checkLp = ViewUtils.frameParams(22, 22, Gravity.START or Gravity.TOP)
        
        frame.clipChildren = false
        frame.addView(check, checkLp)
        check.setHasBorder(true)
        check.setCheckOffset(dp(1F))
        check.setDrawBackground(true)
        check.setColor(Theme.getColor("key_primaryColor"), -0x1)     
        // INVISIBLE keeps the check box laid out, so showing it later causes no relayout of the
        // tile.
        check.visibility = View.INVISIBLE


        name = TextView(ctx)
        name.gravity = Gravity.CENTER
        name.setTextColor(Theme.getColor("key_rowTextBlack"))
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)
        name.setPadding(0, dp(2F), 0, 0)
        name.ellipsize = TextUtils.TruncateAt.END
        name.setTypeface(Theme.font_2, Typeface.BOLD)
        name.isSingleLine = true


        addView(name, ViewUtils.linearMatchWrap())
    }

    fun showData(account: AccountObject)
    {
        avatar.showAvatar(account, true)
        // A null displayName falls back to the R.string.user string, so the label is never left
        // empty.
        name.text = account.displayName ?: ctx.getString(R.string.user)
    }
}
