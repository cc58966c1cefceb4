/*
 * A horizontal row with a single-line, ellipsized name followed by an optional category icon. The
 * icon starts GONE. showCategory asks ChatUiUtils for an icon resource for the given account and
 * shows or hides the ImageView based on whether one exists. Other rows embed this view and write
 * to nameTv directly.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.models.AccountObject

/**
 * Row showing a name with an optional account category icon.
 */
class RowNameWithCategory(ctx: Context, var textSize: Float = 16F, var iconSize: Int = 18, var iconMargin: Float = 2F): LinearLayout(ctx)
{
    var nameTv: ChatTextView
    var categoryImg: ImageView

    init
    {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL


        nameTv = ChatTextView(ctx)
        nameTv.isSingleLine = true
        nameTv.maxLines = 1
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        nameTv.typeface = Theme.font_2

        // Weight 1 lets the name take the free width and ellipsize when space runs short, which
        // keeps the icon after it in view.
        addView(nameTv, LinearLayout.LayoutParams(-2, -2, 1f))

        categoryImg = ImageView(ctx)
        // GONE means neither the icon nor its left margin takes space until showCategory finds an
        // icon.
        categoryImg.visibility = View.GONE
        val params = ViewUtils.linearParams(iconSize, iconSize)
        params.leftMargin = Theme.dp(iconMargin)

        addView(categoryImg, params)
    }

    fun showCategory(accountObject: AccountObject)
    {
        val icon = ChatUiUtils.getAccountCategoryIcon(accountObject)

        // The else branch hides the icon explicitly. Without it, a view that once showed an icon
        // would keep it for an account that has none.
        if (icon != null)
        {
            categoryImg.setImageResource(icon)
            categoryImg.visibility = View.VISIBLE
        }
        else
        {
            categoryImg.visibility = View.GONE
        }
    }
}
