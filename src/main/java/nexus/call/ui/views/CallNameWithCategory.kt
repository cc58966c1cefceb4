/*
 * A horizontal row showing a single-line name with an optional category icon to its right. The
 * constructor styles both children once, and showCategory later sets or hides the icon for one
 * account.
 */
package nexus.call.ui.views

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.call.utils.CallUtils
import nexus.core.models.AccountObject

/**
 * textSize, iconSize and iconMargin are read only while init builds the children, so changing them
 * afterwards does not restyle the existing views.
 */
class CallNameWithCategory(
    ctx: Context,
    var textSize: Float = 16f,
    var iconSize: Int = 18,
    var iconMargin: Float = 2f
) : LinearLayout(ctx) {
    var nameTv: TextView
    var categoryImg: ImageView


    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        nameTv = TextView(ctx).apply {
            isSingleLine = true
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, this@CallNameWithCategory.textSize)
            typeface = Theme.font_2
        }
        // Weight 1 makes the name take the width left beside the icon, so a long name is cut with
        // an ellipsis instead of pushing the icon off.
        addView(
            nameTv,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        categoryImg = ImageView(ctx).apply { visibility = GONE }
        addView(
            categoryImg,
            ViewUtils.linearParams(iconSize, iconSize).apply {
                leftMargin = Theme.dp(iconMargin)
            }
        )
    }

    fun showCategory(accountObject: AccountObject) {
        val categoryIcon = CallUtils.getAccountCategoryIcon(accountObject)
        // A null icon hides the image, so reusing the row for an account without a category clears
        // the previous icon.
        if (categoryIcon != null) {
            categoryImg.setImageResource(categoryIcon)
            categoryImg.visibility = VISIBLE
        } else {
            categoryImg.visibility = GONE
        }
    }
}
