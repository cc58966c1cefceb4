/*
 * Prepares local media picked for a chat message. Photos are decoded, downscaled, re-saved as JPEG
 * with a thumbnail, and described in an ImageStruct. GIFs, videos and documents are copied into
 * app storage, and videos are described in a VideoStruct. Photos flow through Resizer or
 * loadBitmap into scaleAndSaveImage, which computes target dimensions and hands writing to
 * scaleAndSaveImageInternal with one retry. All storage goes through the FileController reached
 * from NCPCore, which hands out new files or copies by FileType. Many failures are caught and
 * printed, so callers can receive partly filled structs instead of exceptions.
 */
package nexus.chatui.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.Locale
import nexus.chatui.ChatUiController
import nexus.chatui.utils.imageresizer.Resizer
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile

/**
 * Holds no state of its own; every helper lives in the companion object beside the two result
 * holders.
 */
class PhotoUtils {

    /**
     * Mutable image result that starts with an empty localUrl; fields are filled only as each save
     * step succeeds, so an empty localUrl means no full-size file was recorded.
     */
    class ImageStruct(
        var localUrl:String,
        var thumbUrl:String? = null,
        var mimeType:String? = null,
        var w:Double = 0.0,
        var h:Double = 0.0,
        var size:Int = 0
    )

    /**
     * Mutable video result; duration holds the retriever value divided by 1000 and truncated, and
     * w and h are already swapped for videos rotated by 90 or 270.
     */
    class VideoStruct(
        var localUrl:String,
        var name:String? = null,
        var thumbUrl:String? = null,
        var mimeType:String? = null,
        var w:Double = 0.0,
        var h:Double = 0.0,
        var size:Int = 0,
        var duration:Int = 0
    )

    @Suppress("NAME_SHADOWING")
    companion object {

        /**
         * Bound on both sides of the full-size copy, used by the pre-O decode path and by the
         * final JPEG save.
         */
        const val photoSize = 1280f

        /**
         * Target length handed to Resizer on O and newer.
         */
        const val maxHeightOreo = 1080

        @JvmStatic
        fun generateImageStruct(path: String, avatar: Boolean): ImageStruct {
            val mediaImage = ImageStruct("")
            try {
                var bitmap: Bitmap?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    bitmap = Resizer(ChatUiController.getAppContext())
                            .setSourceImage(File(path))
                            .setQuality(90)
                            .setTargetLength(maxHeightOreo)
                            .getResizedBitmap()
                } else {
                    bitmap = loadBitmap(path, photoSize, photoSize, true)
                    if (bitmap == null) bitmap = loadBitmap(path, 800f, 800f, true)
                }
                if (bitmap != null) {
                    // The 101 minimums force tiny images up in size, e.g. a 50x200 bitmap has
                    // width under 101 and height over it, so scaleFactor becomes 50/101 and the
                    // saved copy is roughly 101 by 404.
                    val large = scaleAndSaveImage(bitmap, photoSize, photoSize, 80, FileController.FileType.IMAGES, 101, 101)
                    if (large != null) {
                        mediaImage.localUrl = large.location ?: ""
                        mediaImage.w = large.w.toDouble()
                        mediaImage.h = large.h.toDouble()
                        mediaImage.size = large.size.toInt()
                        // The MIME type is set only when the full-size JPEG was written.
                        mediaImage.mimeType = "image/jpg"
                    }
                    // Both thumbnails are cut from the same source bitmap, which
                    // scaleAndSaveImageInternal never recycles, so the recycle below must stay
                    // after both saves.
                    val thumb =
                            if (avatar) scaleAndSaveImage(bitmap, 160f, 160f, 90, FileController.FileType.IMAGES)
                            else scaleAndSaveImage(bitmap, 90f, 90f, 55, FileController.FileType.IMAGES)
                    if (thumb != null) {
                        mediaImage.thumbUrl = thumb.location
                    }
                }
                bitmap?.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mediaImage
        }

        @JvmStatic
        fun generateMediaFile(path: String): File {
            // Copies the file into DOCUMENTS keeping its extension; unlike the other generators
            // nothing here is caught, so copy failures reach the caller.
            val file = File(path)
            return NCPCore.getInstance().getFile().copyFile(
                FileController.FileType.DOCUMENTS,
                path,
                getFileExtension(file),
                true
            )
        }

        @JvmStatic
        fun generateGifStruct(path: String): ImageStruct {
            val imageStruct = ImageStruct("")

            // First makes a raw byte copy in GIFS storage; that copy is decoded only to read
            // dimensions, and its length becomes the size.
            var file: File? = null
            try {
                file = saveGifInternal(path)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (file != null && file.exists()) {
                var bitmap: Bitmap? = null
                try {
                    val `is` = FileInputStream(file)
                    bitmap = `is`.use { BitmapFactory.decodeStream(it) }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

                // localUrl comes from a second copy made from the original path, separate from the
                // one measured above.
                imageStruct.localUrl = NCPCore.getInstance().getFile().copyFile(
                    FileController.FileType.GIFS,
                    path,
                    getFileExtension(file)
                ).absolutePath

                imageStruct.size = file.length().toInt()
                // Width, height and MIME type stay at their defaults when the copy cannot be
                // decoded.
                if (bitmap != null) {
                    imageStruct.w = bitmap.width.toDouble()
                    imageStruct.h = bitmap.height.toDouble()
                    imageStruct.mimeType = "image/gif"
                    bitmap.recycle()
                }
            }

            return imageStruct
        }

        @JvmStatic
        fun generateVideoStruct(path: String): VideoStruct? {
            val videoStruct = VideoStruct("")

            var duration = 0
            var h = 0.0
            var w = 0.0

            // The retriever is released in finally whether or not metadata reading succeeds.
            val retriever = MediaMetadataRetriever()
            try {
                val uri = Uri.parse(path)

                retriever.setDataSource(ChatUiController.getAppContext(), uri)

                val durationStr = retriever.extractMetadata(9)
                val heightStr = retriever.extractMetadata(19)
                val widthStr = retriever.extractMetadata(18)

                // Missing or empty values leave the zero defaults; a non-numeric value throws into
                // the catch below, keeping whatever was parsed before it.
                if (!durationStr.isNullOrEmpty()) {
                    duration = durationStr.toInt()
                }
                if (!heightStr.isNullOrEmpty()) {
                    h = heightStr.toDouble()
                }
                if (!widthStr.isNullOrEmpty()) {
                    w = widthStr.toDouble()
                }
                val metaRotation = retriever.extractMetadata(24)

                val rotation = metaRotation?.toInt() ?: 0
                Log.i("Video", "Rotation = "+rotation)

                // Portrait videos report their size unrotated
                when (rotation) {
                    // For example a 1920x1080 report with rotation 90 becomes w 1080 and h 1920.
                    90, 270 -> {
                        val oldW = w
                        w = h
                        h = oldW
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }

            val file = File(path)
            // This copy is outside any try, so a failure here propagates instead of returning a
            // partial struct.
            val localFile = NCPCore.getInstance().getFile().copyFile(
                FileController.FileType.VIDEOS,
                path,
                getFileExtension(file)
            )

            // For example 12500 becomes 12, and zero or a negative value stays 0.
            videoStruct.duration = if (duration > 0) duration / 1000 else 0
            videoStruct.h = h
            videoStruct.w = w
            // Only the copy's file name is stored here, whereas the image structs keep absolute
            // paths.
            videoStruct.localUrl = localFile.name
            // Size and name describe the source file, not the copy.
            videoStruct.size = file.length().toInt()
            videoStruct.name = file.name
            videoStruct.mimeType = getFileMimeType(file)

            try {
                // Q and newer request a thumbnail near 128x128; older levels use the MINI_KIND
                // thumbnail of the path.
                val originalBitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ThumbnailUtils.createVideoThumbnail(file, Size(128, 128), CancellationSignal())
                else
                    ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)

                if (originalBitmap != null) {
                    // The frame is saved fitted within 90 by 90 at quality 55, and only its
                    // location is kept.
                    val bitmap = ChatImageUtils.scaleAndSaveImage(originalBitmap, 90f, 90f, 55, 1)
                    if (bitmap != null) {
                        videoStruct.thumbUrl = bitmap.location
                    }
                    originalBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return videoStruct
        }

        /**
         * Copies the file byte for byte into a fresh GIFS file through file channels, closing both
         * channels in finally; open or transfer errors propagate to the caller.
         */
        @Throws(IOException::class)
        private fun saveGifInternal(path: String): File {
            var source: FileChannel? = null
            var destination: FileChannel? = null
            val file = NCPCore.getInstance().getFile().getNewFile(FileController.FileType.GIFS, "gif")
            try {
                source = FileInputStream(path).channel
                destination = FileOutputStream(file).channel
                destination.transferFrom(source, 0, source.size())
            } finally {
                source?.close()
                destination?.close()
            }
            return file
        }

        @JvmStatic
        fun loadBitmap(path: String, maxWidth: Float, maxHeight: Float, useMaxScale: Boolean): Bitmap? {
            var bitmap: Bitmap? = null
            val bmOptions = BitmapFactory.Options()
            // The first pass decodes bounds only, filling outWidth and outHeight without
            // allocating pixels.
            bmOptions.inJustDecodeBounds = true

            bitmap = BitmapFactory.decodeFile(path, bmOptions)

            var photoW = bmOptions.outWidth.toFloat()
            var photoH = bmOptions.outHeight.toFloat()
            // The larger ratio makes both sides fit the bounds, the smaller makes only one side
            // fit, e.g. 4000x3000 against 1280 gives ratios 3.125 and 2.34, so 3.125 is chosen and
            // truncated to sample size 3.
            var scaleFactor = if (useMaxScale)
                Math.max(photoW / maxWidth, photoH / maxHeight)
            else
                Math.min(photoW / maxWidth, photoH / maxHeight)

            // Clamped so images already inside the bounds are never upsampled.
            if (scaleFactor < 1) {
                scaleFactor = 1f
            }

            bmOptions.inJustDecodeBounds = false
            bmOptions.inSampleSize = scaleFactor.toInt()

            // Odd sample sizes are rounded down to a power of two
            if (bmOptions.inSampleSize % 2 != 0) {
                // Picks the largest power of two below the value, e.g. 3 becomes 2 and 5 becomes
                // 4, while 1 stays 1; even values like 6 are kept unchanged.
                var sample = 1
                while (sample * 2 < bmOptions.inSampleSize) {
                    sample *= 2
                }
                bmOptions.inSampleSize = sample
            }

            bmOptions.inPurgeable = false
            // If EXIF cannot be read the matrix stays null; orientation values other than 3, 6 and
            // 8 leave an identity matrix.
            var matrix: Matrix? = null
            try {
                val exif = ExifInterface(path)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                matrix = Matrix()
                when (orientation) {
                    3 -> matrix.postRotate(180f)
                    6 -> matrix.postRotate(90f)
                    8 -> matrix.postRotate(270f)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            try {
                bitmap = BitmapFactory.decodeFile(path, bmOptions)
                if (bitmap != null) {
                    if (bmOptions.inPurgeable) {
                        AppMediaController.pinBitmap(bitmap)
                    }
                    val oldBitmap = bitmap
                    // The decoded pixels are redrawn through the rotation matrix with filtering,
                    // and the decoded bitmap is recycled when a different one comes back.
                    bitmap = Bitmaps.createBitmap(oldBitmap, 0, 0, oldBitmap.width, oldBitmap.height, matrix, true)
                    if (bitmap != oldBitmap) {
                        oldBitmap.recycle()
                    }
                }
            } catch (e: Throwable) {
                // The fallback decodes again only if nothing was decoded, then retries the
                // rotation; if that also fails, the unrotated decode is returned.
                e.printStackTrace()
                try {
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(path, bmOptions)
                        if (bitmap != null && bmOptions.inPurgeable) {
                            AppMediaController.pinBitmap(bitmap)
                        }
                    }
                    if (bitmap != null) {
                        val oldBitmap = bitmap
                        bitmap = Bitmaps.createBitmap(oldBitmap, 0, 0, oldBitmap.width, oldBitmap.height, matrix, true)
                        if (bitmap != oldBitmap) {
                            oldBitmap.recycle()
                        }
                    }
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
            }
            return bitmap
        }

        @Throws(IOException::class)
        private fun scaleAndSaveImageInternal(
            bitmap: Bitmap,
            w: Int,
            h: Int,
            scaleFactor: Float,
            quality: Int,
            fileType: FileController.FileType,
            scaleAnyway: Boolean
        ): ChatImageUtils.PhotoSize {
            // When neither condition below holds, the input is written unscaled and its own
            // dimensions are reported.
            var resultBitmap: Bitmap = bitmap
            var photoSize: ChatImageUtils.PhotoSize? = null
            // The reported dimensions always come from resultBitmap.
            if (scaleFactor > 1 || scaleAnyway) {
                resultBitmap = Bitmaps.createScaledBitmap(bitmap, w, h, true)
            }

            photoSize = ChatImageUtils.PhotoSize()
            photoSize.h = resultBitmap.height
            photoSize.w = resultBitmap.width
            val file = NCPCore.getInstance().getFile().getNewFile(fileType, "jpg")
            val stream = FileOutputStream(file)
            try {
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)

                // For AVATARS the image is compressed a second time into memory to measure its
                // byte count; other types read the written file's size from its channel.
                if (fileType === FileController.FileType.AVATARS) {
                    val memoryStream = ByteArrayOutputStream()
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, memoryStream)
                    photoSize.size = memoryStream.toByteArray().size.toLong()
                    memoryStream.close()
                } else {
                    photoSize.size = stream.channel.size()
                }

                photoSize.location = file.absolutePath
            } finally {
                stream.close()
            }
            // Only a scaled copy is recycled; the caller keeps ownership of the input bitmap.
            if (resultBitmap != bitmap) {
                resultBitmap.recycle()
            }
            return photoSize
        }

        @JvmStatic
        fun scaleAndSaveImage(
            bitmap: Bitmap,
            maxWidth: Float,
            maxHeight: Float,
            quality: Int,
            fileType: FileController.FileType,
            minWidth: Int = 0,
            minHeight: Int = 0
        ): ChatImageUtils.PhotoSize? {
            var photoSize: ChatImageUtils.PhotoSize? = null
            val width = bitmap.width.toFloat()
            val height = bitmap.height.toFloat()

            // A bitmap with a zero side yields null.
            if (width == 0f || height == 0f) {
                return null
            }
            var scaleAnyway = false
            // For example 4000x3000 against 1280 bounds gives factor 3.125 and target 1280x960,
            // while 800x600 gives 0.625, so no scaling happens and 800x600 is saved.
            var scaleFactor = Math.max(width / maxWidth, height / maxHeight)
            // Minimums apply only when both are nonzero and at least one side is below its
            // minimum, and they then force scaling even for factors under 1.
            if (minWidth != 0 && minHeight != 0 && (width < minWidth || height < minHeight)) {
                if (width < minWidth && height > minHeight) {
                    scaleFactor = width / minWidth
                } else if (width > minWidth && height < minHeight) {
                    scaleFactor = height / minHeight
                } else {
                    scaleFactor = Math.max(width / minWidth, height / minHeight)
                }
                scaleAnyway = true
            }
            val w = (width / scaleFactor).toInt()
            val h = (height / scaleFactor).toInt()
            // Truncation can reach zero, e.g. a 1x2000 bitmap in 90 bounds has factor about 22.2,
            // making w 0 and the result null.
            if (h == 0 || w == 0) {
                return null
            }

            var scaleE = h
            var scaleW = w
            try {
                // If the retry fails as well, null is returned.
                photoSize = scaleAndSaveImageInternal(bitmap, w, h, scaleFactor, quality, fileType, scaleAnyway)
            } catch (e: Throwable) {
                // Retry once after freeing memory
                e.printStackTrace()
                System.gc()
                try {
                    photoSize = scaleAndSaveImageInternal(bitmap, scaleW, scaleE, scaleFactor, quality, fileType, scaleAnyway)
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
            }
            return photoSize
        }

        @JvmStatic
        fun getFileMimeType(file: File): String {
            var type = "application/octet-stream"

            // A missing or empty file is reported as generic binary.
            if (!file.exists() || file.length() == 0L) {
                return type
            } else {
                val myMime = MimeTypeMap.getSingleton()
                var ext = ""

                val pos: Int = file.absolutePath.lastIndexOf('.')
                if (pos != -1) {
                    ext = file.absolutePath.substring(pos + 1)
                }

                if (ext.isNotEmpty()) {
                    // A few extensions are mapped directly, e.g. "MOV" gives "video/mov"; the rest
                    // come from MimeTypeMap, and unknown ones stay generic binary.
                    when (ext.lowercase(Locale.ROOT)) {
                        "mp4", "avi", "webm", "mpeg", "mkv", "mov", "3gp" -> {
                            type = "video/" + ext.lowercase(Locale.ROOT)
                        }
                        "ogg" -> {
                            type = "audio/ogg"
                        }
                        "webp" -> {
                            type = "image/webp"
                        }
                        else -> {
                            val extensionType = myMime.getMimeTypeFromExtension(ext.lowercase(Locale.ROOT))
                            if (extensionType != null) {
                                type = extensionType
                            }
                        }
                    }
                }
            }

            return type
        }

        @JvmStatic
        fun isVideoFile(path: String): Boolean {
            try {
                // When the platform knows the MIME type, only the "video/" prefix decides;
                // otherwise a case-sensitive suffix list is checked, and a path ending in ".mov"
                // returns true on either branch.
                val extension = MimeTypeMap.getFileExtensionFromUrl(path)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

                return (if (mimeType != null)
                            mimeType.startsWith("video/")
                        else
                            path.endsWith(".mp4") ||
                            path.endsWith(".avi") ||
                            path.endsWith(".webm") ||
                            path.endsWith(".flv") ||
                            path.endsWith(".3gp") ||
                            path.endsWith(".mpg") ||
                            path.endsWith(".mkv") ||
                            path.endsWith(".mpeg")) ||
                        path.endsWith(".mov")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return false
        }

        fun getFileExtension(file: File): String {
            val fileName = file.name
            return try {
                // Returns the text after the last dot; a name without a dot gives lastIndexOf -1,
                // so the whole name comes back, e.g. "README".
                fileName.substring(fileName.lastIndexOf('.') + 1)
            } catch (e: Exception) {
                ""
            }
        }

        fun getMessageType(path: String): Int {
            val file = File(path)
            // The match is case-sensitive, so "photo.JPG" and "clip.mov" both fall through to 9.
            return when (getFileExtension(file)) {
                "bmp", "jpeg", "jpg", "png", "webp" -> 2
                "gif"                               -> 11
                "3gp", "avi", "mkv", "mp4", "webm"  -> 3
                else                                -> 9
            }
        }

    }
}
