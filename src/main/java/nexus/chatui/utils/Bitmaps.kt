package nexus.chatui.utils

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * Bitmap creation for the photo code; a failed copy falls back to the source bitmap.
 */
object Bitmaps {

    @JvmStatic
    fun createBitmap(source: Bitmap, x: Int, y: Int, width: Int, height: Int, m: Matrix?, filter: Boolean): Bitmap =
        try {
            Bitmap.createBitmap(source, x, y, width, height, m, filter)
        } catch (e: OutOfMemoryError) {
            source
        }

    @JvmStatic
    fun createScaledBitmap(src: Bitmap, dstWidth: Int, dstHeight: Int, filter: Boolean): Bitmap =
        try {
            Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter)
        } catch (e: OutOfMemoryError) {
            src
        }
}
