/*
 * Builds a clickable list row for one channel member: an avatar, a column with the name and a
 * last-seen line, and a role label at the right end. The code only lays out and styles the views,
 * and callers fill the public views and show the hidden ones.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.widgets.AvatarImageView

class RowChannelRecipients(val ctx: Context) : LinearLayout(ctx) {
    var vertLyt: LinearLayout
    var avatarImg: AvatarImageView
    var nameLyt: RowNameWithCategory
    var lastSeenTv: TextView
    var roleTv: TextView

    init {
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        orientation = HORIZONTAL
        isClickable = true
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        val horzPad = Theme.dp(20f)
        setPadding(horzPad, Theme.dp(5f), horzPad, Theme.dp(5f))
        val font_2 = Theme.font_2

        avatarImg = AvatarImageView(ctx)
        ViewUtils.linearParams(40, 40).apply {
            this.gravity = Gravity.CENTER_VERTICAL
            this.rightMargin = Theme.dp(15f)
        }.also {
            addView(avatarImg, it)
        }

        vertLyt = LinearLayout(ctx)
        // Zero width with weight 1 makes the column take the width left between the avatar and the
        // role label, and its height is fixed at 40 dp.
        addView(vertLyt, LayoutParams(0, Theme.dp(40f), 1f))

        vertLyt.gravity = Gravity.CENTER_VERTICAL
        vertLyt.orientation = VERTICAL

        nameLyt = RowNameWithCategory(ctx)

        vertLyt.addView(nameLyt, ViewUtils.linearWrapWrap().apply {
            this.gravity = Gravity.CENTER_VERTICAL
        })

        lastSeenTv = TextView(ctx).apply {
            vertLyt.addView(this, ViewUtils.linearMatchWrap())
            // Starts GONE, so a row without last-seen text keeps the name alone and centred in the
            // column.
            visibility = View.GONE
            setTextColor(Theme.getColor("key_textContentColor"))
            typeface = font_2
        }
        roleTv = TextView(ctx).apply {
            // Added to the row rather than the column, after the weighted column, so it sits at
            // the right end. Full height with centred gravity keeps its text vertically centred,
            // and it stays hidden until a caller shows it.
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Theme.getColor("key_rowTextBlack"))
            typeface = font_2
            visibility = View.GONE
        }
    }
}
