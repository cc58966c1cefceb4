package nexus.chatui.utils.imageresizer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Decodes an image so that its longer side is at most the target length, keeping its aspect.
 */
@Suppress("UNUSED_PARAMETER")
class Resizer(context: Context?) {

    private var sourceImage: File? = null
    private var targetLength = 1080

    fun setSourceImage(sourceImage: File): Resizer {
        this.sourceImage = sourceImage
        return this
    }

    fun setTargetLength(targetLength: Int): Resizer {
        this.targetLength = targetLength.coerceAtLeast(1)
        return this
    }

    /**
     * A decoded bitmap has no quality; callers save it at their own.
     */
    fun setQuality(quality: Int): Resizer = this

    /**
     * Null when the source can't be decoded.
     */
    fun getResizedBitmap(): Bitmap? {
        val path = sourceImage?.absolutePath ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        if (longer <= 0) return null
        // Decodes at the largest power of two that keeps the image above the target, then scales.
        var sample = 1
        while (longer / (sample * 2) >= targetLength) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val decodedLonger = maxOf(bitmap.width, bitmap.height)
        if (decodedLonger <= targetLength) return bitmap
        val scale = targetLength.toFloat() / decodedLonger
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }
}
