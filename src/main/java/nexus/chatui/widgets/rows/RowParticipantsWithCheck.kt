/*
 * A selectable participant row with a check box that is visible from the start, a 40dp avatar, and
 * a column holding the name row and a last-seen line. The constructor builds and styles everything
 * and exposes the child views as public properties. There is no setter method, so callers write to
 * check, avatar, nameLyt and lastSeenTv directly.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.CheckBox
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatTextView

class RowParticipantsWithCheck(val ctx: Context): LinearLayout(ctx)
{
    var check: CheckBox
    var avatar: AvatarImageView
    var nameLyt: RowNameWithCategory
    var lastSeenTv: TextView

    init
    {
        // p (10dp) and p5 (5dp) are reused for the row's padding and its children's spacing.
        val p = dp(10f)

        val p5 = dp(5f)
        setBackgroundResource(ViewUtils.selectableResId(this.ctx))

        layoutParams = LinearLayout.LayoutParams(-1, -2)

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setPadding(p, p5, p, p5)

        check = CheckBox(this.ctx, R.drawable.ic_check)
        val checkLp = ViewUtils.linearParams(25, 25)

        checkLp.setMargins(p5, 0, p, 0)
        addView(check, checkLp)
        // setSize(25) matches the 25-unit layout params given to the check box above.
        check.setSize(25)
        check.setHasBorder(true)
        check.setCheckOffset(dp(1f))
        check.setDrawBackground(true)
        // Unlike the other rows, the check is visible from the start.
        check.visibility = VISIBLE
        check.setColor(Theme.getColor("key_primaryColor"), -0x1)

        avatar = AvatarImageView(this.ctx)
        addView(avatar, dp(40F), dp(40F))
        // With the avatar not clickable, touches on it fall through to the row's own click
        // handling.
        avatar.isClickable = false

        avatar.image.setImageResource(R.drawable.ic_avatar)

        val vertLyt = LinearLayout(this.ctx)
        vertLyt.orientation = VERTICAL
        vertLyt.setPadding(p5,0,p,0)
        // Width 0 with weight 1 makes the text column fill the space left after the check box and
        // avatar.
        addView(vertLyt, ViewUtils.linearParams(0, -2, 1F))

        nameLyt = RowNameWithCategory(this.ctx, 16f)
        val params = ViewUtils.linearWrapWrap()
        params.gravity = Gravity.CENTER_VERTICAL

        vertLyt.addView(nameLyt, params)

        // The field is declared as TextView but holds a ChatTextView.
        lastSeenTv = ChatTextView(this.ctx)
        vertLyt.addView(lastSeenTv, ViewUtils.linearMatchWrap())

        lastSeenTv.isSingleLine = true
        lastSeenTv.ellipsize = TextUtils.TruncateAt.END
        lastSeenTv.typeface = Theme.font_2
        lastSeenTv.setTextColor(Theme.getColor("key_greyColor"))
        lastSeenTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }
}
