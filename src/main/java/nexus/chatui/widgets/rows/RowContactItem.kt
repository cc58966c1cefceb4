/*
 * A selectable contact row, at least 60dp tall: a 48dp avatar with a small check box overlaid on
 * its top-left corner, then a vertical column holding the name row and a grey single-line number
 * line. The constructor builds the whole view tree and keeps references to the child views, so
 * callers fill them in directly or through setFullName. The check starts hidden. The row's left
 * padding comes from the paddingleft constructor argument.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.text.Html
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

class RowContactItem(context: Context, var paddingleft : Int): LinearLayout(context)
{
    val linearLayout: LinearLayout
    val frameLayout: FrameLayout
    val avatarImg: AvatarImageView
    val check: CheckBox
    val nameLyt: RowNameWithCategory
    val numberTv: TextView

    init
    {
        setBackgroundResource(ViewUtils.selectableResId(context))

        minimumHeight = dp(60F)
        layoutParams = LinearLayout.LayoutParams(-1, -2)
        orientation = HORIZONTAL
        isClickable = true

        // paddingleft is taken as dp and converted here. No other padding is applied.
        setPadding(dp(this.paddingleft.toFloat()),0,0,0)

        linearLayout = LinearLayout(context)
        // Width 0 with weight 1 makes this inner layout fill the row's width after padding.
        addView(linearLayout, LinearLayout.LayoutParams(0, -1, 1F))
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // Clipping is off here and on frameLayout so the check box can draw outside the avatar's
        // 48dp frame.
        linearLayout.clipChildren = false

        frameLayout = FrameLayout(context)
        val size = dp(48F)

        linearLayout.addView(frameLayout, size, size)

        avatarImg = AvatarImageView(context)
        frameLayout.addView(avatarImg, size, size)
        // The default avatar drawable stays until a caller supplies a real image.
        avatarImg.image!!.setImageResource(R.drawable.ic_avatar)

        check = CheckBox(context, R.drawable.ic_check)
        val checkLp = ViewUtils.frameParams(22, 22, Gravity.START or Gravity.TOP)
        // The negative top margin lifts the check box above the frame's top edge. It stays visible
        // only because frameLayout does not clip children.
        checkLp.setMargins(0, -11, 0, 0)
        frameLayout.clipChildren = false
        frameLayout.addView(check, checkLp)
        check.setHasBorder(true)
        check.setCheckOffset(dp(1F))
        check.setDrawBackground(true)
        check.setColor(Theme.getColor("key_primaryColor"), -0x1)

        // INVISIBLE rather than GONE keeps the check measured and positioned, so making it VISIBLE
        // does not shift the layout.
        check.visibility = View.INVISIBLE

        val namesLyt = LinearLayout(context)
        namesLyt.orientation = LinearLayout.VERTICAL

        val params = ViewUtils.linearMatchWrap()
        params.gravity = Gravity.CENTER_VERTICAL
        params.setMargins(dp(14F), 0, 0, 0)

        linearLayout.addView(namesLyt, params)

        nameLyt = RowNameWithCategory(context, 17f)
        namesLyt.addView(nameLyt, ViewUtils.linearWrapWrap())

        numberTv = TextView(context)
        numberTv.setLines(1)
        numberTv.maxLines = 1
        numberTv.isSingleLine = true
        numberTv.typeface = Theme.font_2
        numberTv.ellipsize = TextUtils.TruncateAt.END
        numberTv.setTextColor(Theme.getColor("key_textSecondaryColor"))
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)

        namesLyt.addView(numberTv, LayoutParams(-1, -2))
    }

    fun setFullName(firstName: String?, lastName: String?)
    {
        // Both name parts are HTML-escaped before being embedded in markup, so characters such as
        // < or & in a name show as text instead of being parsed. A null part is treated as an
        // empty string.
        nameLyt.nameTv!!.text = Html.fromHtml("${TextUtils.htmlEncode(firstName ?: "")} <b>${TextUtils.htmlEncode(lastName ?: "")}<b>")
    }
}
