package nexus.call.ui.views

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.CheckBox
import nexus.appui.utils.ViewUtils
import nexus.call.R

/**
 * A row of the call list: avatar, name, call kind with its icon, time, and the join and info
 * buttons. The check box is for selecting rows and starts hidden.
 */
class RowCallItem(ctx: Context) : LinearLayout(ctx) {
    val checkBox = CheckBox(ctx, R.drawable.ic_done)
    val callPhoto = CallImageView(ctx)
    val callNumber = CallNameWithCategory(ctx)
    val callTypeImage = ImageView(ctx)
    val callTypeTv = TextView(ctx)
    val callTime = TextView(ctx)
    val joinBtn = TextView(ctx)
    val callInfo = ImageView(ctx)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        layoutParams = ViewUtils.linearMatchWrap()
        val padding = Theme.dp(10f)
        setPadding(Theme.dp(15f), padding, Theme.dp(5f), padding)

        checkBox.visibility = GONE
        addView(checkBox, ViewUtils.linearParams(24, 24).apply { rightMargin = padding })
        addView(callPhoto, ViewUtils.linearParams(48, 48))

        val infoLyt = LinearLayout(ctx).apply { orientation = VERTICAL }
        addView(infoLyt, ViewUtils.linearParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = padding })
        infoLyt.addView(callNumber, ViewUtils.linearMatchWrap())
        val typeLyt = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        infoLyt.addView(typeLyt, ViewUtils.linearMatchWrap())
        typeLyt.addView(callTypeImage, ViewUtils.linearParams(16, 16))
        callTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        callTypeTv.typeface = Theme.font_2
        callTypeTv.isSingleLine = true
        typeLyt.addView(callTypeTv, ViewUtils.linearWrapWrap().apply { leftMargin = Theme.dp(4f) })

        callTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        callTime.setTextColor(Theme.getColor("key_textSecondaryColor"))
        callTime.typeface = Theme.font_2
        addView(callTime, ViewUtils.linearWrapWrap().apply { leftMargin = padding })

        joinBtn.setText(R.string.join)
        joinBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        joinBtn.setTextColor(Theme.getColor("key_primaryColor"))
        joinBtn.typeface = Theme.font_2
        joinBtn.setPadding(padding, padding, padding, padding)
        addView(joinBtn, ViewUtils.linearWrapWrap())

        callInfo.setImageResource(R.drawable.ic_info_black_24dp)
        callInfo.setColorFilter(Theme.getColor("key_primaryColor"))
        callInfo.setPadding(padding, padding, padding, padding)
        callInfo.setBackgroundResource(ViewUtils.selectableResId(ctx))
        addView(callInfo, ViewUtils.linearParams(44, 44))
    }
}
