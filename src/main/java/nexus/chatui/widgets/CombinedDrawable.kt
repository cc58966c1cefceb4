/*
 * Draws two drawables as one: the background stretched to the bounds and the icon centred on top.
 * The intrinsic size comes from setCustomSize or else from the background. Alpha goes to both
 * drawables, while a colour filter tints only the icon.
 */
package nexus.chatui.widgets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws background over the whole bounds and icon centred on it at the icon's own size.
 */
class CombinedDrawable(private val background: Drawable, private val icon: Drawable) : Drawable() {
    private var backWidth = 0
    private var backHeight = 0

    /**
     * Sets the intrinsic size reported for the pair; 0 falls back to the background's.
     */
    fun setCustomSize(width: Int, height: Int) {
        backWidth = width
        backHeight = height
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        background.bounds = b
        background.draw(canvas)
        // An icon with no intrinsic size fills the bounds. For example, with bounds of 100×100 and
        // a 24×24 icon, x = 50 - 12 = 38, so the icon's bounds run from 38 to 62.
        val w = if (icon.intrinsicWidth > 0) icon.intrinsicWidth else b.width()
        val h = if (icon.intrinsicHeight > 0) icon.intrinsicHeight else b.height()
        val x = b.centerX() - w / 2
        val y = b.centerY() - h / 2
        icon.setBounds(x, y, x + w, y + h)
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        background.alpha = alpha
        icon.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * 0 means the size is unset, so a custom size of 0 cannot be forced.
     */
    override fun getIntrinsicWidth(): Int = if (backWidth != 0) backWidth else background.intrinsicWidth

    override fun getIntrinsicHeight(): Int = if (backHeight != 0) backHeight else background.intrinsicHeight
}
