/*
 * Shows one selectable country as a card row: flag text on the left, the country name filling the
 * middle and a grey arrow at the end. setCountry fills both texts from a country entry. Click
 * listeners are forwarded to the inner layout, which carries the ripple background, rather than
 * attached to the card.
 */
package nexus.passport.ui.rows

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.cardview.widget.CardView

import nexus.appui.Theme
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils
import nexus.passport.R
import nexus.passport.methods.DocumentGetCountries

class RowVerifyCountry(ctx: Context) : CardView(ctx) {

    var nameTv: TextView
    private var content: LinearLayout
    private var flagTv: TextView

    init {
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(5f))
        radius = Theme.dp(15f).toFloat()
        cardElevation = Theme.dp(1f).toFloat()
        content = LinearLayout(ctx)
        addView(
            content, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        val sizeIv: Int = Theme.dp(10f)
        content.setPadding(sizeIv, sizeIv, sizeIv, sizeIv)
        // The inner layout, not the card, is clickable and has the selectable background, so the
        // ripple covers the padded row.
        content.isClickable = true
        content.isFocusable = true
        content.setBackgroundResource(ViewUtils.selectableResId(context))
        flagTv = TextView(ctx)
        flagTv.setTextSize(Dimension.SP, 18F)
        // Initial flag text; setCountry replaces it.
        flagTv.text = "\ud83c\uddf9\ud83c\uddef"
        flagTv.setTextColor(Color.BLACK)
        flagTv.gravity = Gravity.CENTER
        content.addView(flagTv, ViewUtils.linearParams(25, 25))
        nameTv = TextView(context)
        // Zero width with weight 1 gives the name all the space between the flag and the arrow.
        // Single line with end ellipsis keeps long names from wrapping.
        content.addView(nameTv, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(Dimension.SP, 18F)
        nameTv.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        nameTv.gravity = Gravity.START
        nameTv.setSingleLine(true)
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        val arr = ImageView(ctx)
        content.addView(arr, ViewUtils.linearParams(22, 22))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
    }

    /**
     * The clickable inner layout fills the card and would consume taps before a listener on the
     * card could see them, so the listener is moved onto that layout.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        content.setOnClickListener(l)
    }

    /**
     * The name is shown as given, and the flag text comes from Country.getFlag applied to the ISO
     * code.
     */
    fun setCountry(country: DocumentGetCountries.Country) {
        nameTv.setText(country.name)
        flagTv.setText(Country.getFlag(country.ISOCode))
    }
}
