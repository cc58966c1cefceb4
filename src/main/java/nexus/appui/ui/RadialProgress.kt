/*
 * Paints a state icon and an optional progress ring for a host view, which calls setProgressRect
 * for placement and draw from its own onDraw. setBackground swaps the icon; with fading on, the
 * old icon fades out over 200 ms. setProgress sets a target that the ring eases toward over 300
 * ms. draw moves both animations on from the uptime clock and calls the host's invalidate until
 * they settle.
 */
package nexus.appui.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import nexus.appui.Theme

/**
 * Draws a state drawable (download, cancel, ...) inside progressRect on the parent's canvas and,
 * when asked, a progress ring around it. The parent calls setProgressRect and draw from its onDraw.
 */
class RadialProgress(private val parent: View) {
    /**
     * The target value; the ring shows it as 0 to 1 of a full turn.
     */
    var currentProgress = 0f
        private set
    /**
     * The value the ring currently shows, which trails currentProgress while animating.
     */
    private var animatedProgress = 0f
    private var animationStart = 0L
    private var progressAtStart = 0f
    private var drawRound = false
    private var alphaForPrevious = false
    private var currentDrawable: Drawable? = null
    private var previousDrawable: Drawable? = null
    private var previousAlpha = 0f
    /**
     * Time of the last draw or setBackground, used to step the fade by elapsed time.
     */
    private var lastUpdate = 0L
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = Theme.dp(2f).toFloat()
        // -1 is opaque white as an ARGB int.
        color = -1
    }

    fun setAlphaForPrevious(value: Boolean) {
        alphaForPrevious = value
    }

    fun setProgressColor(color: Int) {
        paint.color = color
    }

    fun setProgressRect(left: Int, top: Int, right: Int, bottom: Int) {
        rect.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    /**
     * withRound shows the ring. With animated, the previous drawable fades out (if
     * setAlphaForPrevious is on) instead of vanishing at once.
     */
    fun setBackground(drawable: Drawable?, withRound: Boolean, animated: Boolean) {
        lastUpdate = SystemClock.uptimeMillis()
        // A fade happens only when animated, the icon really changes and setAlphaForPrevious(true)
        // was called; otherwise the old icon is dropped at once.
        if (animated && currentDrawable !== drawable && alphaForPrevious) {
            previousDrawable = currentDrawable
            previousAlpha = 1f
        } else {
            previousDrawable = null
            previousAlpha = 0f
        }
        currentDrawable = drawable
        drawRound = withRound
        // Hiding the ring resets both values, so a later ring starts from empty instead of
        // animating from stale progress.
        if (!withRound) {
            currentProgress = 0f
            animatedProgress = 0f
        }
        parent.invalidate()
    }

    fun setProgress(value: Float, animated: Boolean) {
        // Lower values jump at once. For example, if the ring shows 0.5, setProgress(0.2, true)
        // shows 0.2 immediately, while a higher value eases up from what is shown.
        if (!animated || value < animatedProgress) {
            animatedProgress = value
        }
        progressAtStart = animatedProgress
        animationStart = SystemClock.uptimeMillis()
        currentProgress = value
        parent.invalidate()
    }

    fun draw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val dt = now - lastUpdate
        lastUpdate = now
        previousDrawable?.let {
            // Alpha falls by elapsed ms over 200; a 16 ms frame takes off 0.08, so a full fade
            // lasts about 200 ms.
            previousAlpha -= dt / 200f
            if (previousAlpha <= 0f) {
                previousDrawable = null
            } else {
                drawIcon(canvas, it, previousAlpha)
            }
        }
        currentDrawable?.let { drawIcon(canvas, it, 1f) }
        if (drawRound) {
            // The ring moves from the old value to the new one over 300 ms.
            val t = ((now - animationStart) / 300f).coerceIn(0f, 1f)
            // Linear ease: with start 0.2 and target 0.6, 150 ms in gives t = 0.5, so the ring
            // shows 0.4.
            animatedProgress = progressAtStart + (currentProgress - progressAtStart) * t
            // The sweep starts at -90 degrees, the top. A 4 degree floor keeps zero progress
            // visible as a dot.
            val sweep = 360f * animatedProgress.coerceIn(0f, 1f)
            val inset = Theme.dp(3f).toFloat()
            canvas.drawArc(
                rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset,
                -90f, maxOf(sweep, 4f), false, paint
            )
        }
        // Asks for another frame while the fade or the ring animation is still running.
        if (previousDrawable != null || (drawRound && animatedProgress != currentProgress)) {
            parent.invalidate()
        }
    }

    private fun drawIcon(canvas: Canvas, drawable: Drawable, alpha: Float) {
        // Bounds are set on every draw, so a changed progress rect applies to both icons.
        drawable.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
        drawable.alpha = (255 * alpha).toInt()
        drawable.draw(canvas)
    }
}
