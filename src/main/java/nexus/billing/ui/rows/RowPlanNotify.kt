package nexus.billing.ui.rows

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.ui.plan.PlanNotifyFragment

/**
 * Row with a plan notification's image, name and text.
 */
class RowPlanNotify(ctx: Context) : LinearLayout(ctx) {
    private val image: ImageView
    private val nameTv: TextView
    private val textTv: TextView

    init {
        layoutParams = ViewUtils.linearMatchWrap()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val p = Theme.dp(10f)
        setPadding(p, p, p, p)

        image = ImageView(ctx)
        addView(image, ViewUtils.linearParams(40, 40))

        val textsLyt = LinearLayout(ctx)
        textsLyt.orientation = VERTICAL
        textsLyt.setPadding(Theme.dp(10f), 0, 0, 0)
        addView(textsLyt, ViewUtils.linearParams(0, LayoutParams.WRAP_CONTENT, 1f))

        nameTv = TextView(ctx)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        textsLyt.addView(nameTv, ViewUtils.linearMatchWrap())

        textTv = TextView(ctx)
        textTv.setTextColor(Theme.getColor("key_greyColor"))
        textTv.typeface = Theme.font_2
        textTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textsLyt.addView(textTv, ViewUtils.linearMatchWrap())
    }

    fun showNotify(notify: PlanNotifyFragment.PlanNotify) {
        image.setImageResource(notify.img)
        nameTv.text = notify.name
        textTv.text = notify.text
    }
}
