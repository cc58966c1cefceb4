/*
 * Builds a clickable search-result row with a 44x44 avatar on the left and, beside it, a column
 * holding a bold title above a smaller grey description. The row only sets layout, fonts, sizes
 * and theme colors, plus a placeholder avatar image. Callers fill in the exposed avatar and text
 * views after construction.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.widgets.AvatarImageView

class RowSearch(ctx: Context) : LinearLayout(ctx) {
    /**
     * Reassigning this var only changes the reference. The view added in init stays in the row, so
     * only that first instance is ever laid out.
     */
    var avatarView: AvatarImageView
    val titleTv: TextView
    var descTv: TextView

    init {
        // The selectable background together with isClickable gives the whole row press feedback
        // when tapped.
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        layoutParams = ViewUtils.linearMatchWrap()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setPadding(Theme.dp(20f), Theme.dp(8f), Theme.dp(20f), Theme.dp(8f))

        avatarView = AvatarImageView(ctx)
        // A placeholder is shown until a caller sets a real avatar image.
        avatarView.image.setImageResource(R.drawable.ic_avatar)
        addView(avatarView, ViewUtils.linearParams(44, 44))

        val namesLyt = LinearLayout(ctx)
        namesLyt.orientation = VERTICAL
        // Width 0 with weight 1 lets the text column fill whatever width the avatar and margin
        // leave. Long titles are then cut by the END ellipsis instead of overflowing the row.
        val nLp = ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        nLp.leftMargin = Theme.dp(15f)
        addView(namesLyt, nLp)

        titleTv = TextView(ctx)
        titleTv.setSingleLine(true)
        titleTv.ellipsize = TextUtils.TruncateAt.END
        titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
        titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        namesLyt.addView(titleTv, ViewUtils.linearMatchWrap())

        descTv = TextView(ctx)
        namesLyt.addView(descTv, ViewUtils.linearMatchWrap())
        // Single line plus END ellipsis keeps every row the same height, whatever the
        // description's length.
        descTv.setSingleLine(true)
        descTv.setTypeface(Theme.font_2)
        descTv.ellipsize = TextUtils.TruncateAt.END
        descTv.setTextColor(Theme.getColor("key_textSecondaryColor"))
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }
}
