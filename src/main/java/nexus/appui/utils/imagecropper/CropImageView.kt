/*
 * Keeps two rectangles in view coordinates: imageRect, where the bitmap is drawn fitted and
 * centred, and window, the crop area inside it. layoutImage places both whenever the bitmap or the
 * view size changes. Touch events move or resize the window, and getCroppedBitmap maps it back to
 * bitmap pixels. fixAspectRatio is read in layoutImage and resize, so setting it before the bitmap
 * is what makes the first window square.
 */
package nexus.appui.utils.imagecropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import nexus.appui.Theme

/**
 * Shows the image fitted in the view with a crop window over it. Dragging inside the window moves
 * it; dragging a corner resizes it (kept square when fixAspectRatio is set). The window never
 * leaves the image.
 */
class CropImageView(context: Context) : View(context) {
    var fixAspectRatio = false
    private var bitmap: Bitmap? = null
    private val imageRect = RectF()
    private val window = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint().apply { color = 0x99000000.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = Theme.dp(2f).toFloat()
    }
    /**
     * A touch counts as being on a corner when it lies within this distance of it on both axes.
     */
    private val touchRadius = Theme.dp(24f).toFloat()
    private val minSize = Theme.dp(48f).toFloat()
    // -1 none, 0..3 the corner (left-top, right-top, right-bottom, left-bottom), 4 moving.
    private var dragging = -1
    private var lastX = 0f
    private var lastY = 0f

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        layoutImage()
        invalidate()
    }

    fun rotateImage(degrees: Int) {
        val b = bitmap ?: return
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // Each rotation replaces the bitmap and resets the window.
        setImageBitmap(Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, true))
    }

    /**
     * The part of the image under the window, at the image's own resolution.
     */
    fun getCroppedBitmap(): Bitmap? {
        val b = bitmap ?: return null
        if (imageRect.width() <= 0f) return b
        // Scale is bitmap pixels per view pixel, the same on both axes because the fit is uniform.
        // A 2000 px bitmap shown 500 px wide gives 4, so a window 10 px right of the image edge
        // starts at x 40. The clamps keep the rectangle inside the bitmap and at least 1 px in
        // size.
        val scale = b.width / imageRect.width()
        val x = ((window.left - imageRect.left) * scale).toInt().coerceIn(0, b.width - 1)
        val y = ((window.top - imageRect.top) * scale).toInt().coerceIn(0, b.height - 1)
        val w = (window.width() * scale).toInt().coerceIn(1, b.width - x)
        val h = (window.height() * scale).toInt().coerceIn(1, b.height - y)
        return Bitmap.createBitmap(b, x, y, w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    private fun layoutImage() {
        val b = bitmap ?: return
        if (width == 0 || height == 0) return
        val margin = Theme.dp(16f).toFloat()
        // Fits the bitmap into the view less a 16 dp margin on each side, scaling up as well as
        // down. With 920 by 1520 px of room, a 2000x1000 bitmap gets scale 0.46 and shows as
        // 920x460.
        val scale = minOf((width - 2 * margin) / b.width, (height - 2 * margin) / b.height)
        val w = b.width * scale
        val h = b.height * scale
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        if (fixAspectRatio) {
            // The square window is 90% of the shorter image side, for example 414 for 920x460. The
            // free window is the image inset by 5% on each side.
            val side = minOf(w, h) * 0.9f
            window.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                imageRect.centerX() + side / 2, imageRect.centerY() + side / 2)
        } else {
            window.set(imageRect)
            window.inset(w * 0.05f, h * 0.05f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        canvas.drawBitmap(b, null, imageRect, paint)
        // Four shade strips cover the image outside the window: full-width bands above and below
        // it, and side pieces level with it.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, shade)
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, shade)
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, shade)
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, shade)
        canvas.drawRect(window, border)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Corners are tested before the inside, so a touch near a corner resizes rather
                // than moves. If nothing is hit, the down returns false and the gesture is not
                // delivered here; if something is hit, the parent is asked not to intercept it.
                dragging = corners().indexOfFirst { abs(it.first - x) < touchRadius && abs(it.second - y) < touchRadius }
                if (dragging == -1 && window.contains(x, y)) dragging = 4
                lastX = x
                lastY = y
                if (dragging != -1) parent?.requestDisallowInterceptTouchEvent(true)
                return dragging != -1
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging == 4) move(x - lastX, y - lastY) else if (dragging >= 0) resize(dragging, x, y)
                lastX = x
                lastY = y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = -1
        }
        return true
    }

    /**
     * The order matches the dragging codes 0..3, so index + 2 mod 4 is the opposite corner.
     */
    private fun corners() = listOf(
        window.left to window.top, window.right to window.top,
        window.right to window.bottom, window.left to window.bottom
    )

    private fun move(dx: Float, dy: Float) {
        // Clamps the delta so the window stops at the image edges: with window left 100 and image
        // left 50, dx cannot go below -50.
        val mx = dx.coerceIn(imageRect.left - window.left, imageRect.right - window.right)
        val my = dy.coerceIn(imageRect.top - window.top, imageRect.bottom - window.bottom)
        window.offset(mx, my)
    }

    private fun resize(corner: Int, x: Float, y: Float) {
        // The opposite corner stays put.
        val (ax, ay) = corners()[(corner + 2) % 4]
        // sx and sy are +1 when the dragged corner lies right of or below the anchor. maxW and
        // maxH are the room from the anchor to the image edge in that direction.
        val sx = if (corner == 1 || corner == 2) 1f else -1f
        val sy = if (corner == 2 || corner == 3) 1f else -1f
        val maxW = if (sx > 0) imageRect.right - ax else ax - imageRect.left
        val maxH = if (sy > 0) imageRect.bottom - ay else ay - imageRect.top
        // minOf keeps the lower bound at or below the upper one, which coerceIn requires. Dragging
        // past the anchor gives a negative size, which is raised to the minimum.
        var w = ((x - ax) * sx).coerceIn(minOf(minSize, maxW), maxW)
        var h = ((y - ay) * sy).coerceIn(minOf(minSize, maxH), maxH)
        if (fixAspectRatio) {
            // Square mode takes the larger side, capped by both rooms. With the anchor at (500,
            // 600), image left 50 and top 100, a finger at (300, 450) gives w 200 and h 150, so
            // the side is 200 and the window is (300, 400, 500, 600).
            val side = minOf(maxOf(w, h), maxW, maxH)
            w = side
            h = side
        }
        window.set(minOf(ax, ax + sx * w), minOf(ay, ay + sy * h), maxOf(ax, ax + sx * w), maxOf(ay, ay + sy * h))
    }
}
