package us.jalrelin.app.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Shader

import nexus.appui.utils.ViewUtils
import nexus.chatui.utils.ChatImageUtils

/**
 * Bitmaps for notifications and shortcuts, the display size, and the gallery helpers of the chat
 * UI.
 */
object ImageUtils {

    /**
     * The display size in pixels, refreshed by checkDisplaySize at start and on configuration
     * changes.
     */
    @JvmStatic
    var displaySize = Point()

    @JvmStatic
    fun checkDisplaySize(context: Context, newConfiguration: Configuration?) {
        displaySize = ViewUtils.displaySize(context)
    }

    /**
     * A round avatar: the photo at url when that file can be decoded, otherwise the initials (or
     * the default avatar) drawn for title.
     */
    @JvmStatic
    fun getAvatar(url: String?, title: String?): Bitmap {
        val size = AndroidUtils.dp(48f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val photo = url?.let { BitmapFactory.decodeFile(it) }
        if (photo != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(Bitmap.createScaledBitmap(photo, size, size, true), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        } else {
            val drawable = ViewUtils.getEmptyAvatar(title)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
        }
        return bitmap
    }

    @JvmStatic
    fun addMediaToGallery(fromPath: String?) = ChatImageUtils.addMediaToGallery(fromPath)

    @JvmStatic
    fun changeImageRotation(photoPath: String): String = ChatImageUtils.changeImageRotation(photoPath)
}
