/*
 * Gathers the image and media helpers used by the chat UI. It builds icon drawables, scales
 * bitmaps and saves them as JPEG files, rewrites photos whose EXIF tag says they are rotated,
 * copies files into public folders, and scans the device's images and videos into albums. Gallery
 * loading runs on a low-priority thread, groups MediaStore rows into AlbumEntry and PhotoEntry
 * objects, and hands the lists to the UI thread, where one pending Runnable posts a
 * PhotoAlbumsLoaded notification. The wallpaper is decoded on its own thread into a field guarded
 * by wallpaperSync, so readers go through getCachedWallpaper and see null until a load has
 * finished.
 */
package nexus.chatui.utils

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Log

import androidx.appcompat.content.res.AppCompatResources
import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.AppPermissionUtils
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.chatBackground
import nexus.chatui.widgets.CombinedDrawable
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile
import nexus.core.util.FieldKey
import nexus.core.util.Logger

/**
 * Declared as a Kotlin object, so every member shares one instance. Its mutable fields,
 * broadcastPhotosRunnable and wallpaper, are therefore process-wide state.
 */
object ChatImageUtils {

    /**
     * Used only by the Log.e calls; the Logger.log calls pass their own tag strings.
     */
    private const val TAG = "ImageUtils"

    /**
     * Builds a size-by-size drawable from two layers, a translucent black oval and the icon from
     * iconRes, and hands both to CombinedDrawable. If the icon cannot be loaded, a plain gray
     * ColorDrawable is used in its place, so a drawable is always returned.
     */
    @JvmStatic
    fun createCircleDrawableWithIcon(size: Int, iconRes: Int): Drawable {
        val ovalShape = OvalShape()
        // The oval is drawn within these bounds, so it is sized to match the custom size set on
        // the combined drawable below.
        ovalShape.resize(size.toFloat(), size.toFloat())

        val defaultDrawable = ShapeDrawable(ovalShape)
        val paint = defaultDrawable.paint

        paint.color = ChatUiController.appContext.resources.getColor(R.color.black_transparent)

        val drawable: Drawable = try {
            // mutate() gives this icon its own state, so later changes to it do not leak into
            // other users of the same resource drawable.
            ChatUiController.appContext.resources.getDrawable(iconRes).mutate()
        } catch (e: Exception) {
            ColorDrawable(Color.GRAY)
        }

        val combinedDrawable = CombinedDrawable(defaultDrawable, drawable)
        combinedDrawable.setCustomSize(size, size)
        return combinedDrawable
    }

    /**
     * Looks up the MIME type through the ContentResolver and reports true only for types starting
     * with "video/". An unknown type gives false. The uri must not be null, because the !! throws
     * in that case.
     */
    fun isVideoContentUri(uri: Uri?): Boolean {
        val contentResolver = ChatUiController.appContext.contentResolver
        val mimeType = contentResolver.getType(uri!!)
        return mimeType != null && mimeType.startsWith("video/")
    }

    /**
     * Opens the photo stream of the contact at uri. The stream can be null when the contact has no
     * photo, and the caller must close a non-null stream.
     */
    fun getContactPhotoStream(uri: Uri?): InputStream? {
        val res = ChatUiController.appContext.contentResolver
        return ContactsContract.Contacts.openContactPhotoInputStream(res, uri)
    }

    @JvmStatic
    fun addMediaToGallery(fromPath: String?) {
        if (fromPath == null) return

        val f = File(fromPath)
        val contentUri = Uri.fromFile(f)
        addMediaToGallery(contentUri)
    }

    /**
     * Sends ACTION_MEDIA_SCANNER_SCAN_FILE so the system media scanner indexes the file and it
     * shows up in gallery apps. A null uri is ignored, and any exception from sending the
     * broadcast is printed and swallowed.
     */
    @JvmStatic
    fun addMediaToGallery(uri: Uri?) {
        if (uri == null) return

        try {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            mediaScanIntent.data = uri
            ChatUiController.appContext.sendBroadcast(mediaScanIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expects options already filled in by a bounds-only decode (outWidth and outHeight). It
     * returns the subsampling factor in two steps. Example: a 4000x3000 image with a 1000x1000
     * request gives ratios 3 and 4, so the first step picks 3. The image then has 12,000,000
     * pixels, and 12,000,000/9 is about 1.33M, which is under the 2,000,000 cap, so the result
     * stays 3.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
            // Takes the smaller of the two ratios so that, after decoding, neither side falls much
            // below its requested length.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }
        val totalPixels = (width * height).toFloat()
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()

        // Raises the factor until the pixel count after subsampling is no more than twice the
        // requested area. This catches very elongated images that the ratio step alone would leave
        // too large.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }

    /**
     * Scales the bitmap to w by h only when scaleFactor is above 1 (shrinking) or scaleAnyway is
     * set; otherwise it saves the original as is. It writes a JPEG at the given quality. cacheType
     * picks the file: 1 gives a "thumb_" file in the app cache, 2 gives an "avatar" file in
     * FileController's AVATARS location, and any other value gives an "image_" file in the cache.
     * IO errors propagate to scaleAndSaveImage, which catches them.
     */
    private fun scaleAndSaveImageInternal(
        bitmap_: Bitmap?,
        w: Int,
        h: Int,
        scaleFactor: Float,
        quality: Int,
        cacheType: Int,
        scaleAnyway: Boolean
    ): PhotoSize? {
        var bitmap = bitmap_
        var scaledBitmap: Bitmap?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (scaleFactor > 1 || scaleAnyway) {
                scaledBitmap = Bitmaps.createScaledBitmap(bitmap!!, w, h, true)
            } else {
                scaledBitmap = bitmap
            }
        } else {
            if (scaleFactor > 1 || scaleAnyway) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap!!, w, h, true)
            } else {
                scaledBitmap = bitmap
            }
        }
        // The recorded dimensions come from the bitmap that is actually written, not from w and h
        // as requested.
        val photoSize = PhotoSize()
        photoSize.h = scaledBitmap!!.height
        photoSize.w = scaledBitmap.width

        val fileName: String
        val file: File?
        if (cacheType == 1) {
            fileName = "thumb_" + System.currentTimeMillis() + ".jpg"
            file = File(ChatUiController.appContext.cacheDir, fileName)
        } else if (cacheType == 2) {
            fileName = "avatar" + System.currentTimeMillis() + ".jpg"
            file = getFile(NCPCore.getInstance()).getFile(FileController.FileType.AVATARS, fileName)
        } else {
            fileName = "image_" + System.currentTimeMillis() + ".jpg"
            file = File(ChatUiController.appContext.cacheDir, fileName)
        }
        val stream = FileOutputStream(file)
        try {
            scaledBitmap.compress(CompressFormat.JPEG, quality, stream)
            // For thumbnails the byte count comes from compressing a second time into memory. For
            // the other types it is the length of the output file's channel after the write.
            if (cacheType == 1) {
                val memoryStream = ByteArrayOutputStream()
                scaledBitmap.compress(CompressFormat.JPEG, quality, memoryStream)
                photoSize.size = memoryStream.toByteArray().size.toLong()
                memoryStream.close()
            } else {
                photoSize.size = stream.channel.size()
            }
            photoSize.location = file!!.absolutePath
        } finally {
            stream.close()
        }
        // Only a scaled copy is recycled here. The caller's bitmap is never recycled, because the
        // caller may still be drawing it.
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle()
        }

        return photoSize
    }

    /**
     * Passes 0 for both minimums, which turns off the minimum-size branch in the full overload.
     */
    fun scaleAndSaveImage(bitmap: Bitmap?, maxWidth: Float, maxHeight: Float, quality: Int, cacheType: Int): PhotoSize? {
        return scaleAndSaveImage(bitmap, maxWidth, maxHeight, quality, cacheType, 0, 0)
    }

    var photoSize: Int? = null

    /**
     * Returns null for a null bitmap, a bitmap with a zero side, a result that truncates to a zero
     * side, or two failed save attempts. The default factor is the larger of the two ratios, so
     * the result fits inside maxWidth by maxHeight with its aspect ratio kept. Example: 4000x3000
     * with a 1280x1280 limit gives ratios 3.125 and 2.34, so the factor is 3.125 and the output is
     * 1280x960.
     */
    fun scaleAndSaveImage(
        bitmap: Bitmap?,
        maxWidth: Float,
        maxHeight: Float,
        quality: Int,
        cacheType: Int,
        minWidth: Int,
        minHeight: Int
    ): PhotoSize? {
        if (bitmap == null) {
            return null
        }

        var photoW = bitmap.width.toFloat()
        var photoH = bitmap.height.toFloat()
        if (photoW == 0f || photoH == 0f) {
            return null
        }
        var scaleAnyway = false
        var scaleFactor = Math.max(photoW / maxWidth, photoH / maxHeight)
        // Applies only when both minimums are non-zero and the photo is narrower or shorter than
        // them. The factor is then recomputed so the short side reaches its minimum, which
        // replaces the max-based factor and can produce a result larger than maxWidth or
        // maxHeight. Example: 100x400 with a 200x200 minimum gives factor 0.5, so the output is
        // 200x800.
        if (minWidth != 0 && minHeight != 0 && (photoW < minWidth || photoH < minHeight)) {
            if (photoW < minWidth && photoH > minHeight) {
                scaleFactor = photoW / minWidth
            } else if (photoW > minWidth && photoH < minHeight) {
                scaleFactor = photoH / minHeight
            } else {
                // Covers the case where both sides are at or below their minimums. Example:
                // 100x150 with a 200x200 minimum gives the larger ratio, 0.75, so the output is
                // 133x200.
                scaleFactor = Math.max(photoW / minWidth, photoH / minHeight)
            }
            // Forces the internal save to scale even though the factor is 1 or less, which means
            // enlarging the image.
            scaleAnyway = true
        }
        // Truncation toward zero; a very thin image can end up with a side of 0, and then nothing
        // is saved.
        val w = (photoW / scaleFactor).toInt()
        val h = (photoH / scaleFactor).toInt()
        var photoSize: PhotoSize? = null
        if (h != 0 && w != 0) {
            var h = h
            var w = w
            // Throwable is caught, so an OutOfMemoryError is handled here too. On failure the
            // error is printed, a garbage collection is requested, and the same call is tried
            // exactly once more. If that also fails, photoSize stays null.
            try {
                photoSize = scaleAndSaveImageInternal(bitmap, w, h, scaleFactor, quality, cacheType, scaleAnyway)
            } catch (e: Throwable) {
                e.printStackTrace()
                System.gc()
                try {
                    photoSize = scaleAndSaveImageInternal(bitmap, w, h, scaleFactor, quality, cacheType, scaleAnyway)
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
            }
        }
        return photoSize
    }

    /**
     * One gallery row, built either from an image or from a video. The same instance is added to
     * every album that contains it, so a change to a mutable field such as selectedTime is visible
     * through all of those albums.
     */
    class PhotoEntry(
        var bucketId: Int, var imageId: Int, var dateTaken: Long,
        var path: String?, var orientation: Int, var size: Long, var isVideo: Boolean
    ) {
        // For videos the orientation argument carries the duration in seconds
        var duration: Int = if (isVideo) orientation else 0
        var selectedTime: Long = 0
        var thumbPath: String? = null
    }

    /**
     * An album keeps its photos in insertion order and also indexed by imageId. addPhoto updates
     * both together. If the same imageId is added twice, the list holds both entries and the map
     * keeps the later one.
     */
    class AlbumEntry {
        var bucketId: Int = 0
        var bucketName: String? = null
        /**
         * Set to the first row seen for the album. Since the queries sort by DATE_TAKEN
         * descending, this is normally the newest image. In a media album that has images, images
         * are scanned first, so the cover is an image rather than a video.
         */
        var coverPhoto: PhotoEntry
        var photos: ArrayList<PhotoEntry> = ArrayList()
        var photosByIds: HashMap<Int, PhotoEntry> = HashMap()

        constructor(bucketId: Int, bucketName: String?, coverPhoto: PhotoEntry) {
            this.bucketId = bucketId
            this.bucketName = bucketName
            this.coverPhoto = coverPhoto
        }

        fun addPhoto(photoEntry: PhotoEntry) {
            photos.add(photoEntry)
            photosByIds[photoEntry.imageId] = photoEntry
        }
    }

    /**
     * Columns read from each image row. The gallery loader looks these columns up by name, so
     * their order here does not matter.
     */
    private val projectionPhotos = arrayOf(
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Images.ImageColumns.ORIENTATION,
        MediaStore.Images.ImageColumns.SIZE
    )
    /**
     * Same layout as the image projection, except DURATION replaces ORIENTATION. Duration arrives
     * in milliseconds and is converted to whole seconds before it is stored in PhotoEntry.
     */
    private val projectionVideo = arrayOf(
        MediaStore.Video.VideoColumns._ID,
        MediaStore.Video.VideoColumns.BUCKET_ID,
        MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Video.VideoColumns.DATA,
        MediaStore.Video.VideoColumns.DATE_TAKEN,
        MediaStore.Video.VideoColumns.DURATION,
        MediaStore.Video.VideoColumns.SIZE
    )

    /**
     * Runs on a new thread at minimum priority. Images are queried first, then videos, each newest
     * first. mediaAlbums gathers both kinds by bucket, while photoAlbums gathers images only. The
     * "all photos" and "all media" albums use bucketId 0. If one query fails, its error is logged
     * and the other query still runs. The sorted lists are then broadcast to the UI thread with no
     * delay.
     */
    @JvmStatic
    fun loadGalleryPhotosAlbums(guid: Int) {
        val thread = Thread {
            var mediaAlbumsSorted = ArrayList<AlbumEntry?>()
            var photoAlbumsSorted = ArrayList<AlbumEntry?>()
            var mediaAlbums = HashMap<Int, AlbumEntry?>()
            var photoAlbums = HashMap<Int, AlbumEntry?>()
            var allPhotosAlbum: AlbumEntry? = null
            var allMediaAlbum: AlbumEntry? = null
            // Rows whose path starts with this DCIM/Camera/ prefix mark a bucket as the camera
            // album. If the public directory cannot be resolved, this stays null and no camera
            // album is chosen.
            var cameraFolder: String?
            try {
                cameraFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .absolutePath + "/Camera/"
            } catch (e: Exception) {
                cameraFolder = null
                Log.e(TAG, "loadGalleryPhotosAlbums", e)
            }

            var mediaCameraAlbumId: Int? = null
            var photoCameraAlbumId: Int? = null
            var cursor: Cursor? = null
            try {
                // Runtime permissions exist only from Android M on, so older devices query without
                // checking. Without permission the image pass is skipped, and the lists stay empty
                // apart from anything the video pass adds.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppPermissionUtils.hasGalleryPermission(
                        ChatUiController.appContext
                    )
                ) {
                    // The !! makes a null cursor throw. The catch below then logs it, and no image
                    // albums are built.
                    val c = ChatUiController.appContext.contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projectionPhotos,
                        null,
                        null,
                        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
                    )!!
                    cursor = c

                    val imageIdColumn = c.getColumnIndex(MediaStore.Images.ImageColumns._ID)
                    val bucketIdColumn = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                    val bucketNameColumn =
                        c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                    val dataColumn = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    val dateColumn = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
                    val orientationColumn =
                        c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)
                    val sizeColumn = c.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)

                    while (c.moveToNext()) {
                        val imageId = c.getInt(imageIdColumn)
                        val bucketId = c.getInt(bucketIdColumn)
                        val bucketName = c.getString(bucketNameColumn)
                        val path = c.getString(dataColumn)
                        val dateTaken = c.getLong(dateColumn)
                        val orientation = c.getInt(orientationColumn)
                        val size = c.getLong(sizeColumn)

                        // Rows without a file path are skipped entirely, so they appear in no
                        // album.
                        if (path == null || path.length == 0) {
                            continue
                        }

                        val photoEntry = PhotoEntry(
                            bucketId,
                            imageId,
                            dateTaken,
                            path,
                            orientation,
                            size,
                            false
                        )
                        // The "all" albums are created lazily from the first usable row and
                        // inserted at index 0. A camera album found later is also inserted at 0,
                        // which pushes the "all" album to index 1.
                        if (allPhotosAlbum == null) {
                            val string = ChatUiController.appContext.resources.getString(R.string.all_albums)
                            allPhotosAlbum = AlbumEntry(0, string, photoEntry)
                            photoAlbumsSorted.add(0, allPhotosAlbum)
                        }
                        if (allMediaAlbum == null) {
                            val string =
                                ChatUiController.appContext.resources.getString(R.string.all_media)
                            allMediaAlbum = AlbumEntry(0, string, photoEntry)
                            mediaAlbumsSorted.add(0, allMediaAlbum)
                        }
                        allPhotosAlbum.addPhoto(photoEntry)

                        allMediaAlbum.addPhoto(photoEntry)

                        var albumEntry: AlbumEntry? = mediaAlbums.get(bucketId)
                        if (albumEntry == null) {
                            albumEntry = AlbumEntry(bucketId, bucketName, photoEntry)
                            mediaAlbums.put(bucketId, albumEntry)
                            // The camera check runs only when a bucket is first seen, and it uses
                            // that row's path. Only the first matching bucket becomes the camera
                            // album, and it goes to the front. Trace: [All], then the camera
                            // bucket arrives and the list becomes [Camera, All], then other
                            // buckets are appended after them.
                            if (mediaCameraAlbumId == null && cameraFolder != null && path.startsWith(
                                    cameraFolder
                                )
                            ) {
                                mediaAlbumsSorted.add(0, albumEntry)
                                mediaCameraAlbumId = bucketId
                            } else {
                                mediaAlbumsSorted.add(albumEntry)
                            }
                        }
                        albumEntry.addPhoto(photoEntry)

                        albumEntry = photoAlbums.get(bucketId)
                        if (albumEntry == null) {
                            albumEntry = AlbumEntry(bucketId, bucketName, photoEntry)
                            photoAlbums.put(bucketId, albumEntry)
                            if (photoCameraAlbumId == null && cameraFolder != null && path.startsWith(
                                    cameraFolder
                                )
                            ) {
                                photoAlbumsSorted.add(0, albumEntry)
                                photoCameraAlbumId = bucketId
                            } else {
                                photoAlbumsSorted.add(albumEntry)
                            }
                        }
                        albumEntry.addPhoto(photoEntry)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "loadGalleryPhotosAlbums", e)
            } finally {
                try {
                    cursor?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "loadGalleryPhotosAlbums", e)
                }
            }

            try {
                // Same permission rule as the image pass, with 23 being Android M.
                if (Build.VERSION.SDK_INT < 23 || AppPermissionUtils.hasGalleryPermission(
                        ChatUiController.appContext
                    )
                ) {
                    val vc = ChatUiController.appContext.contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projectionVideo,
                        null,
                        null,
                        MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC"
                    )
                    // Reuses the same cursor variable, so the finally block below closes the video
                    // cursor. The image cursor was already closed in its own finally.
                    cursor = vc
                    if (vc != null) {
                        val imageIdColumn = vc.getColumnIndex(MediaStore.Video.VideoColumns._ID)
                        val bucketIdColumn =
                            vc.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID)
                        val bucketNameColumn =
                            vc.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)
                        val dataColumn = vc.getColumnIndex(MediaStore.Video.VideoColumns.DATA)
                        val dateColumn =
                            vc.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN)
                        val durationColumn =
                            vc.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
                        val sizeColumn = vc.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)

                        while (vc.moveToNext()) {
                            val imageId = vc.getInt(imageIdColumn)
                            val bucketId = vc.getInt(bucketIdColumn)
                            val bucketName = vc.getString(bucketNameColumn)
                            val path = vc.getString(dataColumn)
                            val dateTaken = vc.getLong(dateColumn)
                            val duration = vc.getLong(durationColumn)
                            val size = vc.getLong(sizeColumn)

                            if (path == null || path.length == 0) {
                                continue
                            }

                            val photoEntry = PhotoEntry(
                                bucketId,
                                imageId,
                                dateTaken,
                                path,
                                (duration / 1000).toInt(),
                                size,
                                true
                            )
                            // Covers a device with videos but no usable images. In that case the
                            // "all media" album is first created here from the newest video.
                            if (allMediaAlbum == null) {
                                val string = ChatUiController.appContext.resources.getString(
                                    R.string.all_media
                                )
                                allMediaAlbum = AlbumEntry(0, string, photoEntry)
                                mediaAlbumsSorted.add(0, allMediaAlbum)
                            }
                            allMediaAlbum.addPhoto(photoEntry)

                            var albumEntry: AlbumEntry? = mediaAlbums.get(bucketId)
                            if (albumEntry == null) {
                                albumEntry = AlbumEntry(bucketId, bucketName, photoEntry)
                                mediaAlbums.put(bucketId, albumEntry)
                                if (mediaCameraAlbumId == null && cameraFolder != null && path.startsWith(
                                        cameraFolder!!
                                    )
                                ) {
                                    mediaAlbumsSorted.add(0, albumEntry)
                                    mediaCameraAlbumId = bucketId
                                } else {
                                    mediaAlbumsSorted.add(albumEntry)
                                }
                            }
                            albumEntry.addPhoto(photoEntry)
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "loadGalleryPhotosAlbums", e)
            } finally {
                try {
                    cursor?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "loadGalleryPhotosAlbums", e)
                }
            }

            // Media albums got their images and their videos in two separate passes, so each
            // album's photos are re-sorted newest first. Photo albums skip this because they came
            // from a single query that was already sorted by date.
            val size = mediaAlbumsSorted.size
            (0..size - 1).forEach { a ->
                mediaAlbumsSorted.get(a)!!.photos.sortByDescending { it.dateTaken }
            }

            broadcastNewPhotos(
                guid,
                mediaAlbumsSorted,
                photoAlbumsSorted,
                mediaCameraAlbumId,
                allMediaAlbum,
                allPhotosAlbum,
                0
            )
        }
        // Minimum priority keeps the media scan from competing with UI work.
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }

    /**
     * Holds the last scheduled broadcast. A new call cancels it first, so a result that has not
     * been delivered yet is replaced rather than posted twice.
     */
    private var broadcastPhotosRunnable: Runnable? = null

    /**
     * Cancels any pending broadcast and schedules a new one on the UI thread after delay
     * milliseconds. When guid is 343, the runnable clears the pending field and also posts the
     * "all media" and "all photos" albums. For any other guid it posts only guid, the two sorted
     * lists and the camera album id.
     */
    private fun broadcastNewPhotos(
        guid: Int,
        mediaAlbumsSorted: ArrayList<AlbumEntry?>,
        photoAlbumsSorted: ArrayList<AlbumEntry?>,
        cameraAlbumIdFinal: Int?,
        allMediaAlbumFinal: AlbumEntry?,
        allPhotosAlbumFinal: AlbumEntry?,
        delay: Int
    ) {
        broadcastPhotosRunnable?.let { AppUIController.cancelRunOnUIThread(it) }
        val runnable = Runnable {
            if (guid == 343) {
                broadcastPhotosRunnable = null
                AppNotificationCenter.getInstance().postNotificationName(
                    AppNotificationCenter.PhotoAlbumsLoaded,
                    guid,
                    mediaAlbumsSorted,
                    photoAlbumsSorted,
                    cameraAlbumIdFinal,
                    allMediaAlbumFinal,
                    allPhotosAlbumFinal
                )
            } else {
                AppNotificationCenter.getInstance().postNotificationName(
                    AppNotificationCenter.PhotoAlbumsLoaded,
                    guid,
                    mediaAlbumsSorted,
                    photoAlbumsSorted,
                    cameraAlbumIdFinal
                )
            }
        }
        broadcastPhotosRunnable = runnable
        AppUIController.runOnUIThread(runnable, delay.toLong())
    }

    /**
     * Lock object shared by the loader thread and getCachedWallpaper. Reads and writes of
     * wallpaper happen inside blocks synchronized on it.
     */
    private val wallpaperSync = Any()

    private var wallpaper: Drawable? = null

    /**
     * Returns at once when a wallpaper is cached and isNew is false. Otherwise a new thread reads
     * the current account's chatBackground preference. A non-empty value loads wallpaper.jpg from
     * filesDirFixed, and the old drawable is kept if that file is missing. A null or empty value,
     * including the case of no current account, clears the cache. Decoding happens while the lock
     * is held, so getCachedWallpaper blocks until it finishes.
     */
    @JvmStatic
    fun loadWallpaper(isNew: Boolean) {
        if (wallpaper != null && !isNew) {
            return
        }
        Thread(Runnable {
            synchronized(wallpaperSync) {
                val currentAccount = NCPCore.getInstance().currentAccount
                val bgImage =
                    currentAccount?.getStringPref(FieldKey.chatBackground, null)
                if (bgImage != null && bgImage.isNotEmpty()) {
                    val toFile = File(ChatUiController.filesDirFixed, "wallpaper.jpg")

                    if (toFile.exists()) {
                        wallpaper = Drawable.createFromPath(toFile.absolutePath)
                    }
                } else {
                    wallpaper = null
                }
            }
        }).start()
    }

    /**
     * Reads the cached drawable under the same lock the loader holds while decoding. It returns
     * null until a load has set one.
     */
    fun getCachedWallpaper(): Drawable? {
        val wp: Drawable?
        synchronized(wallpaperSync) {
            wp = wallpaper
        }
        return wp
    }

    /**
     * Does nothing without external-storage write permission, or when the source path is null,
     * empty or missing. type selects the destination: 0 is a generated picture path, 1 a generated
     * video path, 2 the public Downloads folder, and any other value the public Music folder. The
     * copy runs on the IO dispatcher. A cancellable progress dialog is shown for every type except
     * 0.
     */
    fun saveFile(fullPath: String?, context: Context, type: Int, name: String, mime: String?) {
        if (!AppPermissionUtils.hasWriteExternalStorage(context)) return
        if (fullPath == null) {
            return
        }

        var file: File? = null
        if (fullPath.length > 0) {
            file = File(fullPath)
            if (!file.exists()) {
                file = null
            }
        }

        if (file == null) return

        val sourceFile = file
        // A one-element array serves as a mutable flag, written by the dialog's cancel listener
        // and read by the copy coroutine.
        val cancelled = booleanArrayOf(false)
        if (sourceFile.exists()) {
            var progressDialog: ProgressDialog? = null
            if (type != 0) {
                try {
                    progressDialog = ProgressDialog(context)
                    progressDialog.setMessage(ChatUiController.appContext.resources.getString(R.string.loading))
                    progressDialog.setCancelable(true)
                    progressDialog.setCanceledOnTouchOutside(false)
                    progressDialog.setOnCancelListener {
                        cancelled[0] = true
                    }
                    progressDialog.show()
                } catch (e: Exception) {
                    Logger.log("ImageUtils.saveFile1", (e.message ?: e.toString()), true)
                }
            }
            val finalProgress = progressDialog
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    var destFile: File?
                    if (type == 0) {
                        destFile = ChatUiUtils.generatePicturePath()
                    } else if (type == 1) {
                        destFile = ChatUiUtils.generateVideoPath()
                    } else {
                        val dir: File
                        if (type == 2) {
                            dir =
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        } else {
                            dir =
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                        }
                        // mkdir creates only the last folder level, and its result is ignored. A
                        // failure shows up later when the file is created or opened.
                        dir.mkdir()
                        destFile = File(dir, name)
                        // When the name is taken, it tries "(1)" through "(10)" before the last
                        // dot, or at the end when the name has no dot. For example, song.mp3
                        // becomes song(1).mp3. If all ten names exist, the loop ends on the "(10)"
                        // name and that file is written over.
                        if (destFile.exists()) {
                            var idx = name.lastIndexOf('.')
                            for (a in 0..9) {
                                var newName: String
                                if (idx != -1) {
                                    newName = name.substring(
                                        0,
                                        idx
                                    ) + "(" + (a + 1) + ")" + name.substring(idx)
                                } else {
                                    newName = "$name(${a + 1})"
                                }
                                destFile = File(dir, newName)
                                if (!destFile.exists()) {
                                    break
                                }
                            }
                        }
                    }
                    if (!destFile!!.exists()) {
                        destFile.createNewFile()
                    }
                    var src: FileChannel? = null
                    var dst: FileChannel? = null
                    var success = true
                    try {
                        src = FileInputStream(sourceFile).channel
                        dst = FileOutputStream(destFile).channel
                        val size = src.size()
                        var a: Long = 0
                        // Starting 500 ms in the past lets the first chunk update the dialog
                        // immediately. After that, updates happen at most once every 500 ms.
                        var lastProgress: Long = System.currentTimeMillis() - 500
                        while (a < size) {
                            if (cancelled[0]) {
                                break
                            }
                            // Copies at most 4096 bytes, written at offset a of the destination.
                            // On the final chunk, a grows past size, which ends the loop.
                            val da = Math.min(4096, size - a)
                            dst.transferFrom(src, a, da)
                            if (finalProgress != null) {
                                if (lastProgress <= System.currentTimeMillis() - 500) {
                                    lastProgress = System.currentTimeMillis()
                                    // The percentage uses bytes copied before this chunk. Example:
                                    // a = 8192 of size 16384 gives 50.
                                    val progress = (a.toFloat() / size.toFloat() * 100).toInt()
                                    withContext(Dispatchers.Main) {
                                        try {
                                            finalProgress.setProgress(progress)
                                        } catch (e: Exception) {
                                            Logger.log(
                                                "ImageUtils.saveFile2",
                                                (e.message ?: e.toString()),
                                                true
                                            )
                                        }
                                    }
                                }
                            }
                            a += 4096
                        }
                    } catch (e: Exception) {
                        Logger.log("ImageUtils.saveFile3", e.message ?: e.toString(), true)
                        success = false
                    } finally {
                        try {
                            src?.close()
                            dst?.close()
                        } catch (e: Exception) {
                        }
                    }
                    // A cancelled copy deletes the partial destination file and is treated as a
                    // failure, so the file is neither registered nor scanned.
                    if (cancelled[0]) {
                        destFile.delete()
                        success = false
                    }
                    if (success) {
                        // Files saved to Downloads are registered with DownloadManager, using the
                        // file name as both title and description and showing a completion
                        // notification. Every other type is sent to the media scanner.
                        if (type == 2) {
                            val downloadManager = ChatUiController.appContext.getSystemService(
                                Context.DOWNLOAD_SERVICE
                            ) as DownloadManager
                            downloadManager.addCompletedDownload(
                                destFile.name,
                                destFile.name,
                                false,
                                mime,
                                destFile.absolutePath,
                                destFile.length(),
                                true
                            )
                        } else {
                            addMediaToGallery(Uri.fromFile(destFile))
                        }
                    }
                } catch (e: Exception) {
                    Logger.log("ImageUtils.saveFile4", e.message ?: e.toString(), true)
                }
                // Runs whether the copy succeeded, failed or was cancelled, so a dialog that was
                // shown always gets dismissed on the main thread.
                if (finalProgress != null) {
                    withContext(Dispatchers.Main) {
                        try {
                            finalProgress.dismiss()
                        } catch (e: Exception) {
                            Log.e(TAG, "saveFile:", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs write permission, or nothing is changed. For EXIF orientations 90, 180 and 270 it
     * decodes the file, rotates it and overwrites the same path at quality 100. The format is
     * chosen by extension: .png gives PNG, .webp gives WEBP, and anything else gives JPEG. Any
     * other orientation, or a file that cannot be decoded, leaves the file untouched. The input
     * path is always returned. Only IOException is caught.
     */
    fun changeImageRotation(photoPath: String): String {
        try {
            if (AppPermissionUtils.hasWriteExternalStorage(ChatUiController.appContext)) {
                val exif = ExifInterface(photoPath)
                val orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                var bitmapCopy: Bitmap? = null
                val source = BitmapFactory.decodeFile(photoPath) ?: return photoPath
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmapCopy = rotateImage(source, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmapCopy = rotateImage(source, 180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmapCopy = rotateImage(source, 270f)
                }
                if (bitmapCopy != null) {
                    val compressFormat: CompressFormat =
                        if (photoPath.lowercase(Locale.getDefault()).endsWith(".png")) {
                            CompressFormat.PNG
                        } else if (photoPath.lowercase(Locale.getDefault()).endsWith(".webp")) {
                            CompressFormat.WEBP
                        } else {
                            CompressFormat.JPEG
                        }
                    val stream: OutputStream = FileOutputStream(photoPath)
                    stream.use { bitmapCopy.compress(compressFormat, 100, it) }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return photoPath
    }

    /**
     * Returns a new bitmap rotated by angle with filtering. Its size is the rotated bounds of the
     * source, so a 90-degree turn of a 400x300 image gives 300x400. The source bitmap is not
     * recycled here.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Tints the icon with the theme's action bar text color.
     */
    @JvmStatic
    fun getMenuIcon(resId: Int): Drawable? {
        return getMenuIcon(resId, Theme.getColor("key_actionBarText"))
    }

    /**
     * Loads the drawable through AppCompatResources, which also handles vector drawables. SRC_IN
     * replaces every visible color with color and keeps the icon's alpha. Returns null when the
     * resource cannot be loaded.
     */
    @JvmStatic
    fun getMenuIcon(resId: Int, color: Int): Drawable? {
        val icon = AppCompatResources.getDrawable(ChatUiController.appContext, resId)
        icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        return icon
    }

    /**
     * Result of scaleAndSaveImage: h and w are the pixel size of the saved bitmap, size is the
     * byte count of its JPEG encoding, and location is the saved file's absolute path.
     */
    class PhotoSize {
        var h: Int = 0

        var w: Int = 0

        var size: Long = 0

        var location: String? = null
    }

    enum class Scheme(private val scheme: String) {
        HTTP("http"),
        HTTPS("https"),
        FILE("file"),
        CONTENT("content"),
        ASSETS("assets"),
        DRAWABLE("drawable"),
        UNKNOWN("");

        private val uriPrefix: String = scheme + "://"

        private fun belongsTo(uri: String): Boolean {
            return uri.lowercase(Locale.ROOT).startsWith(uriPrefix)
        }

        fun wrap(path: String): String {
            return uriPrefix + path
        }

        fun crop(uri: String): String {
            require(belongsTo(uri)) {
                String.format(
                    "URI [%1\$s] doesn't have expected scheme [%2\$s]",
                    uri,
                    scheme
                )
            }
            return uri.substring(uriPrefix.length)
        }

        companion object {
            /**
             * Checks the values in declaration order and returns the first whose prefix matches.
             * It returns UNKNOWN for a null uri or when nothing matches.
             */
            fun ofUri(uri: String?): Scheme {
                if (uri != null) {
                    for (s in values()) {
                        if (s.belongsTo(uri)) {
                            return s
                        }
                    }
                }
                return UNKNOWN
            }
        }
    }
}
