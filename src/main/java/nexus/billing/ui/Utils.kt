/*
 * Shared helpers for the billing screens. They load images into an ImageView through the billing
 * kit, turn integer minor-unit amounts into decimal values and display strings, and build
 * drawables for progress bars and pressed or selected buttons. They also toggle a layout's
 * visibility by its child count and check the network connection.
 */
package nexus.billing.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.getBillingKit
import nexus.core.NCPCore
import nexus.core.util.Currency
import nexus.core.util.Logger

@JvmName("loadImageOf") fun String.loadImage(img: ImageView, errorImg: Int? = null) = loadImage(this, img, errorImg)

fun loadImage(fileId: String, img: ImageView, errorImg: Int? = null) {
    // The fetch runs on the IO dispatcher. Each view update switches to Main, because views may
    // only be touched on the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        NCPCore.getInstance().getBillingKit().controller.loadImage(fileId, true)
            .catch {
                Logger.log("Utils:loadImage", it.toString())
                // Without an errorImg the view keeps whatever it showed before.
                if (errorImg != null) withContext(Dispatchers.Main) { img.setImageResource(errorImg) }
            }
            .collect { file ->
                withContext(Dispatchers.Main) {
                    try {
                        // The view is set for every file the flow emits, so a later emission
                        // replaces an earlier one.
                        img.setImageURI(Uri.parse(file.absolutePath))
                    } catch (ex: Exception) {
                        Logger.log("Utils:loadImage", ex.toString())
                    }
                }
            }
    }
}

fun Int.decimalValue(currency: Currency): Float {
    // Divides by 10 raised to minorUnit: 12345 with minorUnit 2 gives 123.45. Any minorUnit
    // outside 0 to 4 throws IllegalStateException.
    val decimals = when (currency.minorUnit) {
        0 -> 1F
        1 -> 10F
        2 -> 100F
        3 -> 1000F
        4 -> 10000F
        else -> error("Currency Minor is more than value is supported")
    }

    return this / decimals
}

fun Int.formattedAmount(currency: Currency): String =
    decimalValue(currency).formattedAmount(currency)

fun Float.formattedAmount(currency: Currency?): String {
    // Always two decimals, whatever the currency's minor unit: 1234.567 becomes "1234.57". The
    // separator follows the default locale.
    val am = String.format("%.2f", this)
    return when (currency) {
        // TJS puts its unit after the number and RUB puts its sign before it. Other currencies get
        // their symbol as a prefix, and a null currency gets no symbol.
        Currency.TJS -> "$am сом."
        Currency.RUB -> "₽$am"
        else -> "${currency?.symbol ?: ""}$am"
    }
}

fun Double.formattedAmount(currency: Currency?): String = this.toFloat().formattedAmount(currency)

fun getProgressBg(
    bgColor: Int = Color.GRAY,
    fillColor: Int = Color.GREEN,
    radius: Float = Theme.dp(12f).toFloat()
): Drawable {
    // Eight radii give an x and y radius for each of the four corners. Null inner arguments make a
    // solid shape.
    val round = RoundRectShape(
        floatArrayOf(
            radius, radius, radius, radius,
            radius, radius, radius, radius
        ), null, null
    )

    val bgShape = ShapeDrawable().apply {
        shape = round
        paint.style = Paint.Style.FILL
        paint.color = bgColor
    }

    val fillShape = ShapeDrawable().apply {
        shape = round
        paint.style = Paint.Style.FILL
        paint.color = fillColor
    }

    // The visible part of the fill grows from the left with the drawable level, out of 10000.
    // Level 5000 shows the left half, and level 0 hides it.
    val clipDrawable = ClipDrawable(fillShape, Gravity.LEFT, ClipDrawable.HORIZONTAL)

    return LayerDrawable(arrayOf(bgShape, clipDrawable))
}

@JvmName("checkEmptyLytOf") fun LinearLayout.checkEmptyLyt(tv: View) = checkEmptyLyt(this, tv)

fun checkEmptyLyt(parent: LinearLayout, tv: View) {
    // An empty parent hides both itself and the related view, and any child shows both.
    if (parent.childCount == 0) {
        tv.visibility = View.GONE
        parent.visibility = View.GONE
    } else {
        tv.visibility = View.VISIBLE
        parent.visibility = View.VISIBLE
    }
}

fun isCoreConnected(activity: Activity): Boolean {
    // Returns true when connected. Otherwise it shows a toast and returns false.
    return if (NCPCore.getInstance().network.isConnected()) true
    else {
        Toast.makeText(activity, R.string.not_connect_server, Toast.LENGTH_SHORT).show()
        false
    }
}

fun btnSelector(
    focusedColor: Int = Theme.getColor("key_primaryColor"),
    defaultColor: Int = Theme.getColor("key_primaryColor"),
    radius: Int = Theme.dp(10f)
) =
    StateListDrawable().apply {
        // The first matching state wins, so the empty catch-all state must be added last. With the
        // defaults, the pressed and default colors are the same.
        addState(intArrayOf(android.R.attr.state_pressed), ViewUtils.getRect(focusedColor, radius))
        addState(intArrayOf(android.R.attr.state_selected), ViewUtils.getRect(focusedColor, radius))
        addState(intArrayOf(), ViewUtils.getRect(defaultColor, radius))
    }
