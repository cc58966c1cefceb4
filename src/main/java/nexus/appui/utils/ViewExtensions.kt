/*
 * Small view and bitmap helpers: a tap filter, a circular crop and a toolbar height lookup.
 */
package nexus.appui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.SystemClock
import android.view.View

/**
 * Taps closer than 600 ms to the last accepted one are ignored.
 */
fun View.setDebounceClickListener(action: View.OnClickListener) {
    // Each listener keeps its own last time, and ignored taps do not update it. Taps at 1000, 1400
    // and 1700 ms therefore run at 1000 and 1700 only.
    var lastClick = 0L
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= 600L) {
            lastClick = now
            action.onClick(v)
        }
    }
}

/**
 * The largest centred circle of the bitmap, on a transparent square.
 */
fun Bitmap.getCircledBitmap(): Bitmap {
    val size = minOf(width, height)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    // SRC_IN keeps the bitmap's pixels only where the circle was painted. The offsets centre the
    // bitmap, so a 300x200 bitmap is drawn at x -50 on a 200 px square.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, (size - width) / 2f, (size - height) / 2f, paint)
    return output
}

fun getToolbarHeight(context: Context): Int = ViewUtils.getToolbarHeight(context)
