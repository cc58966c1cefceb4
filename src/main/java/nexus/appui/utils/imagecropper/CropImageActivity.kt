/*
 * Builds the crop screen in code and loads the source image into a CropImageView. On the crop
 * action it writes the window's contents to a new cache file and returns that file's uri. Failures
 * in loading or saving end the activity through finishWithError, so they reach the caller as the
 * error code with the exception rather than as a crash.
 */
package nexus.appui.utils.imagecropper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils

/**
 * Crop screen started by CropImage: the image is loaded (scaled down to at most 2048 px a side
 * and turned upright from its EXIF data), cropped in CropImageView and saved as a JPEG in the
 * cache folder, whose uri is returned.
 */
class CropImageActivity : BaseActivity() {
    private lateinit var cropView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.crop_image_activity_title), true)
        cropView = CropImageView(this)
        cropView.fixAspectRatio = intent.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false)
        cropView.setBackgroundColor(Theme.getColor(Theme.key_mainBackground))
        val root = FrameLayout(this)
        root.addView(cropView, ViewUtils.frameMatchMatch())
        setContentView(root)
        // A missing source or any decoding error is caught here and returned to the caller as an
        // error.
        try {
            val source: Uri = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE)
                ?: throw IllegalArgumentException("No image to crop")
            cropView.setImageBitmap(load(source))
        } catch (e: Exception) {
            finishWithError(e)
        }
    }

    private fun load(uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions. The stream is opened anew for each of the
        // three reads because a decode consumes it.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample size until the longer side fits. A 5000 px side goes 5000, 2500,
        // 1250, giving inSampleSize 4. If the bounds cannot be read, the sizes are -1 and the
        // sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Cannot read image $uri")
        // Only the three rotation values are applied; any other orientation, mirrored ones
        // included, is treated as upright.
        val orientation = contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val color = Theme.getColor(Theme.key_actionBarText)
        menu.add(0, MENU_ROTATE, 0, R.string.crop_image_menu_rotate_right).apply {
            // mutate gives this menu its own drawable state, so tinting it does not change other
            // users of the same resource.
            icon = ContextCompat.getDrawable(this@CropImageActivity, R.drawable.ic_rotate_right_black_24dp)?.mutate()
            icon?.setTint(color)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(0, MENU_CROP, 1, R.string.crop_image_menu_crop).apply {
            icon = ContextCompat.getDrawable(this@CropImageActivity, R.drawable.ic_done)?.mutate()
            icon?.setTint(color)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items are left to the base class.
        when (item.itemId) {
            MENU_ROTATE -> cropView.rotateImage(90)
            MENU_CROP -> crop()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun crop() {
        try {
            val bitmap = cropView.getCroppedBitmap() ?: throw IllegalStateException("No image to crop")
            // The time stamp gives each crop its own file name in the cache folder. JPEG quality
            // is 90, and use closes the stream even when compress throws.
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_URI, Uri.fromFile(file)))
            finish()
        } catch (e: Exception) {
            finishWithError(e)
        }
    }

    private fun finishWithError(e: Exception) {
        // The exception travels as a Serializable extra, which CropImage.getActivityResult reads
        // back.
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, e))
        finish()
    }

    companion object {
        private const val MENU_ROTATE = 1
        private const val MENU_CROP = 2
    }
}
