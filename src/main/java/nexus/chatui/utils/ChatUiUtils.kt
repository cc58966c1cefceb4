/*
 * Gathers chat UI helpers with a few process-wide caches: resolving and copying content URIs to
 * local files, deriving file extensions and MIME types, opening files in an external viewer, and
 * building message bubbles, padding strings, sprites and animations. getPath sends document,
 * content and file URIs to getDataColumn, which keeps only column values that are plain file
 * paths, while copyFileToCache names its cache copy through getFileName. Shared state lives in the
 * object: two RecyclerView view pools, a MessageView cache that generateMsgViewCache fills on an
 * IO coroutine, and the message text size and padding strings that generateMsgSizes builds on
 * first use. Most helpers read the application context from ChatUiController and the current
 * account from NCPCore, and fall back to defaults such as text size 16 when no account is set.
 */
package nexus.chatui.utils

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import android.text.style.URLSpan
import android.util.Log
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ChasingDots
import com.github.ybq.android.spinkit.style.Pulse
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.github.ybq.android.spinkit.style.Wave
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch

import nexus.appui.Theme
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.models.MessageObject
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.msgTextSize
import nexus.chatui.widgets.messageview.Bubble
import nexus.chatui.widgets.messageview.Bubble.END
import nexus.chatui.widgets.messageview.Bubble.MIDDLE
import nexus.chatui.widgets.messageview.Bubble.NOT_ANGLE
import nexus.chatui.widgets.messageview.Bubble.START
import nexus.chatui.widgets.messageview.MessageParams
import nexus.chatui.widgets.messageview.MessageView
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile
import nexus.core.kit.Account
import nexus.core.methods.publicmethods.PublicMessage.MessageAction
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.cancel
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.choosingContact
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.geoLocation
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.recordingAudio
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.recordingVideo
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.typing
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.uploadingAudio
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.uploadingDocument
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.uploadingImage
import nexus.core.methods.publicmethods.PublicMessage.MessageAction.uploadingVideo
import nexus.core.models.AccountObject
import nexus.core.util.FieldKey
import nexus.core.util.Logger

object ChatUiUtils {


    private const val TAG = " ChatUiUtils"
    /**
     * Zero means the size has not been read yet; getMsgTextSize loads it on first use, and
     * generateMsgSizes overwrites it each time it runs.
     */
    private var msgTextSize = 0
    /**
     * Loaded on first use by getCodeFont and kept for the life of the process.
     */
    private var codeTypeface: Typeface? = null
    /**
     * A single pool per list type lets every message list, and separately every chat list, reuse
     * the same recycled view holders across screens.
     */
    private val messageListRvPool = RecyclerView.RecycledViewPool()
    private val chatListRvPool = RecyclerView.RecycledViewPool()
    /**
     * Pre-built message views filled to 15 by generateMsgViewCache; every change to it there is
     * made while holding a lock on the list itself.
     */
    var chatMessageCellsCache = ArrayList<MessageView>()
    private val theme = Theme
    /**
     * Strings of "&nbsp;" that generateMsgSizes builds from the text size; while empty,
     * getFromMeSpace and getRemoteSpace rebuild them on each call.
     */
    private var myMsgSpace = ""
    private var remoteMsgSpace = ""
    /**
     * Set while a fill coroutine from generateMsgViewCache is running, so a second call does not
     * start another one.
     */
    private var inProgress = false
    /**
     * Local message ids whose static map has already been requested; ids are only added, never
     * removed.
     */
    private val staticMaps = ArrayList<String>()
    /**
     * Fallback region returned by getCountryCodeOrDefault when the number's prefix gives no
     * region.
     */
    @JvmStatic
    var selectedCountry: String = ""
    @JvmStatic
    var lastDialedNumber: String = ""


    /**
     * Read from the R.bool.isTablet resource on every access, so the resource qualifiers of the
     * current configuration decide the value.
     */
    @JvmStatic
    val isTablet: Boolean
        get() = ChatUiController.getAppContext()
            .resources.getBoolean(R.bool.isTablet)


    fun getMessageListRvPool(): RecyclerView.RecycledViewPool {
        return messageListRvPool
    }

    fun getChatListRvPool(): RecyclerView.RecycledViewPool {
        return chatListRvPool
    }


    /**
     * Returns true as soon as the core network reports a connection; otherwise it shows an error
     * dialog on the given activity before returning false, so callers only need to stop their
     * action.
     */
    @JvmStatic
    fun isCoreConnected(activity: Activity) : Boolean {
        if (NCPCore.getInstance().network.isConnected) {
            return true
        }
        val title = activity.resources.getString(R.string.error)
        val content = activity.resources.getString(R.string.not_connect_server)
        ViewUtils.showErrorDialog(activity, title, content, false)
        return false
    }

    /**
     * Strips only spaces and '\n' from both ends, not tabs or other whitespace; for "  hi \n" the
     * result is "hi". Null and empty input come back unchanged.
     */
    @JvmStatic
    fun getTrimmedString(src: CharSequence?): CharSequence? {
        if (src == null || src.isEmpty()) return src

        var start = 0
        var end = src.length

        // If every character is a space or newline, start reaches end here and the result is an
        // empty subsequence.
        while (start < end && (src[start] == '\n' || src[start] == ' ')) {
            start++
        }

        while (end > start && (src[end -1] == '\n' || src[end - 1] == ' ')) {
            end--
        }

        return src.subSequence(start, end)
    }

    /**
     * Uses binary units and one decimal place: 1023 gives "1023 B", 1536 gives "1.5 KB", and
     * 3*1024*1024 gives "3.0 MB". String.format uses the default locale, so the decimal separator
     * can be a comma.
     */
    @JvmStatic
    fun formatFileSize(size: Long): String {
        val value: String
        if (size < 1024) {
            value = String.format("%d B", size)
        } else if (size < 1024 * 1024) {
            value = String.format("%.1f KB", size / 1024f)
        } else if (size < 1024 * 1024 * 1024) {
            value = String.format("%.1f MB", size / 1024f / 1024.0f)
        } else {
            value = String.format("%.1f GB", size / 1024f / 1024.0f / 1024.0f)
        }
        return value
    }

    /**
     * Tries to turn a URI into a file system path: document URIs are resolved per provider, other
     * content URIs go through the MediaStore data column, and file URIs return their path. Any
     * exception is logged and gives null, as does a document from a provider not handled here.
     */
    @JvmStatic
    fun getPath(uri: Uri): String? {
        try {
            val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            if (isKitKat && DocumentsContract.isDocumentUri(ChatUiController.getAppContext(), uri)) {

                //ExternalStorageProvider
                if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // Document ids here take the form "type:rest"; an id with no colon makes
                    // split[1] throw, which the outer catch turns into null.
                    val split = docId.split(":").toTypedArray()
                    val type = split[0]

                    if ("primary".equals(type, ignoreCase = true)) {
                        // Only the primary volume is mapped to a path; other volumes fall through
                        // to the null at the end.
                        return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                }
                //DownloadsProvider
                else if (isDownloadsDocument(uri)) {
                    val id = DocumentsContract.getDocumentId(uri)
                    // The document id must parse as a number; a non-numeric id throws and ends as
                    // null through the catch.
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            java.lang.Long.valueOf(id)!!)

                    return getDataColumn(ChatUiController.getAppContext(), contentUri, null, null)
                } //MediaProvider
                else if (isMediaDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":").toTypedArray()
                    val type = split[0]

                    var contentUri: Uri? = null
                    // A type other than image, video or audio leaves contentUri null, and
                    // getDataColumn then fails inside its own try and returns null.
                    when (type) {
                        "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    val selection = "_id=?"
                    val selectionArgs = arrayOf(split[1])

                    return getDataColumn(ChatUiController.getAppContext(), contentUri, selection, selectionArgs)
                }
            } else if ("content".equals(uri.scheme, ignoreCase = true)) {

                // Plain content URIs are queried directly for the data column.
                return getDataColumn(ChatUiController.getAppContext(), uri, null, null)

            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPath = ", e)
        }

        return null
    }

    /**
     * Queries the first row's DATA column and returns it only when it is a file path. Any
     * exception, including a null uri or a null column value, is logged and gives null; the cursor
     * is closed in every case.
     */
    private fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                              selectionArgs: Array<String>?): String? {

        var cursor: Cursor? = null
        val column = MediaStore.MediaColumns.DATA
        val projection = arrayOf(column)

        try {
            val contentResolver = context.contentResolver
            cursor = contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                val value = cursor.getString(columnIndex)
                return if (value.startsWith("content://") || !value.startsWith("/") && !value.startsWith("file://")) {
                    null
                } else value
            }
        } catch (e: Exception) {
            Log.d(TAG, "getDataColumn = ", e)
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs; when that is missing or the query
     * fails, it falls back to the last segment of the URI path, so "a/b/report.pdf" gives
     * "report.pdf".
     */
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            var cursor: Cursor? = null
            try {
                cursor = ChatUiController.getAppContext().contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                if (cursor!!.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                }
            } catch (ex: Exception) {
                Log.e(TAG, "getFileName: ", ex)
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }

    /**
     * Copies the URI's content into the app cache directory and returns the absolute path of the
     * copy, or null if opening, reading or writing fails. The copy is written in 20 KB chunks, and
     * both streams are closed separately so a failure closing one still closes the other.
     */
    fun copyFileToCache(uri: Uri, ext: String?): String? {
        var inputStream: InputStream? = null
        var output: FileOutputStream? = null
        var path: String? = null
        try {
            // File(it).name drops any directory parts of the provider's name, and "." or ".." are
            // rejected, so the copy always lands directly in cacheDir. Without a usable name it
            // becomes "<millis>.<ext>", for example "<millis>.pdf"; a null ext gives the suffix
            // "null".
            val name = getFileName(uri)?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: String.format(Locale.US, "%d.%s", System.currentTimeMillis(), ext)
            inputStream = ChatUiController.getAppContext().contentResolver.openInputStream(uri)
            val f = File(ChatUiController.getAppContext().cacheDir, name)
            // An existing cache file with the same name is truncated and overwritten.
            output = FileOutputStream(f)
            val buffer = ByteArray(1024 * 20)
            var len: Int
            while (true) {
                len = inputStream!!.read(buffer)
                if (len == -1) break
                output.write(buffer, 0, len)
            }
            // The path is set only after the whole stream has been copied; on failure null is
            // returned even if a partial file was written.
            path = f.absolutePath
        } catch (ex: Exception) {
            Log.e(TAG, "copyFileToCache: ", ex)
        } finally {
            try {
                inputStream?.close()
            } catch (ex: Exception) {
                Log.e(TAG, "copyFileToCache: ", ex)
            }

            try {
                output?.close()
            } catch (ex: Exception) {
                Log.e(TAG, "copyFileToCache: ", ex)
            }

        }
        return path
    }

    /**
     * These three checks compare the URI authority with the fixed authorities of the system media,
     * external storage and downloads document providers, which getPath uses to pick how to resolve
     * a document.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }


    /**
     * Returns the text after the last dot; a name with no dot returns the whole name, since
     * lastIndexOf gives -1 and substring starts at 0.
     */
    fun getFileExtension(file: File): String {
        val name = file.name
        try {
            return name.substring(name.lastIndexOf('.') + 1)
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Maps a MIME type to an extension: null or empty gives "jpg", a value with no slash is taken
     * as an extension already, webp and ogg are fixed, and other types go through MimeTypeMap.
     * When MimeTypeMap has no entry, the subtype after the slash is used, so "application/x-foo"
     * gives "x-foo".
     */
    fun getFileExtensionFromMime(mime: String?): String {
        val myMime = android.webkit.MimeTypeMap.getSingleton()

        if (mime == null || mime.isEmpty()) return "jpg"

        if (mime.indexOf('/') == -1) return mime

        return when {
            mime.lowercase(Locale.getDefault()) == "image/webp" -> "webp"
            mime.lowercase(Locale.getDefault()) == "audio/ogg" -> "ogg"
            else -> myMime.getExtensionFromMimeType(mime.lowercase(Locale.getDefault()))
                    ?: getFileExtensionByMime(mime)
        }

    }

    /**
     * Takes the text after the last dot if it is 1 to 4 characters long; otherwise defaultExt, or
     * "" when that is null. For "a/b/photo.jpeg" this gives "jpeg"; for "host.com/path" the tail
     * "com/path" is 8 characters long, so the default is used.
     */
    fun getHttpUrlExtension(url: String, defaultExt: String?): String {
        var extension: String? = null

        var idx: Int = url.lastIndexOf('.');
        if (idx != -1) {
            extension = url.substring(idx + 1)
        }

        if (extension == null || extension.isEmpty() || extension.length > 4) {
            extension = defaultExt ?: "";
        }


        return extension!!;
    }


    /**
     * Returns the subtype after the first slash, or "" when there is no slash.
     */
    private fun getFileExtensionByMime(mime: String): String {
        val index = mime.indexOf('/');
        if (index != -1) {
            return mime.substring(index + 1)
        }
        return ""
    }

    /**
     * Returns everything after the last dot; with no dot the whole URL comes back.
     */
    fun getFileExtensionFromUrl(url: String): String {
        try {
            return url.substring(url.lastIndexOf('.') + 1)
        } catch (ignored: Exception) {
            return ""
        }

    }


    /**
     * Guesses a MIME type from the file extension, with "application/octet-stream" for missing or
     * empty files and for unknown extensions. webp and ogg are mapped by hand, and everything else
     * goes through MimeTypeMap using the lowercased extension.
     */
    fun getFileMimeType(file: File): String {
        if (!file.exists() || file.length() == 0L) {
            return "application/octet-stream"
        }

        val myMime = android.webkit.MimeTypeMap.getSingleton()
        var mime = "application/octet-stream"
        var ext = ""

        // The dot is searched in the whole absolute path, so "/data/app.dir/file" yields the
        // extension "dir/file", finds no MIME type, and keeps the octet-stream default.
        var idx: Int = file.absolutePath.lastIndexOf('.');
        if (idx != -1) {
            ext = file.absolutePath.substring(idx + 1)
        }
        if (ext.isNotEmpty()) {
            when {
                ext.lowercase(Locale.getDefault()) == "webp" -> mime = "image/webp"
                ext.lowercase(Locale.getDefault()) == "ogg" -> mime = "audio/ogg"
                else -> {
                    val newMime = myMime.getMimeTypeFromExtension(ext.lowercase(Locale.getDefault()))
                    if (newMime != null) {
                        mime = newMime
                    }
                }


            }
        }
        return mime
    }


    /**
     * Converts HTML to plain text and rewrites each link as the R.string.link_display_format text
     * built from the link's visible text and its URL, copying the text between links unchanged.
     */
    fun stripHtml(htmlText: String?): String {
        val result = StringBuilder()
        val markup = Html.fromHtml(htmlText)
        val strippedText = markup.toString()

        val links = markup.getSpans(0, markup.length - 1, URLSpan::class.java)
        var currentIndex = 0
        for (link in links) {
            val spanStart = markup.getSpanStart(link)
            val spanEnd = markup.getSpanEnd(link)
            val linkText = link.url
            // Text between the previous link and this one is copied first, so output order follows
            // the order of the returned spans.
            if (spanStart > currentIndex) {
                result.append(strippedText, currentIndex, spanStart)
            }
            val displayText = strippedText.substring(spanStart, spanEnd)
            result.append(ChatUiController.getAppContext().getString(R.string.link_display_format, displayText, linkText))
            currentIndex = spanEnd
        }

        // Whatever follows the last link, or the whole text when there are no links, is appended
        // here.
        if (strippedText.length > currentIndex) {
            result.append(strippedText, currentIndex, strippedText.length)
        }

        return result.toString()
    }


    /**
     * Creates the app's image and video folders under external storage and adds or removes a
     * ".nomedia" file in each, based on the account's saveMediaToGallery preference. Media
     * scanners skip folders that hold ".nomedia", so removing it makes the saved media show up in
     * galleries. Nothing happens without a current account or write permission, and errors are
     * only printed.
     */
    fun checkSaveToGalleryFiles() {
        try {
            if (NCPCore.getInstance().currentAccount != null && AppPermissionUtils.hasWriteExternalStorage(ChatUiController.getAppContext())) {
                val telegramPath = File(Environment.getExternalStorageDirectory(), NCPCore.applicationName)
                val photoPath = File(telegramPath, String.format("%s Images", NCPCore.applicationName))
                photoPath.mkdir()
                val videoPath = File(telegramPath, String.format("%s Videos", NCPCore.applicationName))
                videoPath.mkdir()
                val currentAccount: Account = NCPCore.getInstance().currentAccount!!
                // Enabled: delete ".nomedia" so media is visible; disabled: create it so media
                // stays hidden. Both steps are skipped when mkdir could not produce a directory.
                if (currentAccount.getBoolPref(FieldKey.saveMediaToGallery, false)) {
                    if (photoPath.isDirectory)
                        File(photoPath, ".nomedia").delete()

                    if (videoPath.isDirectory)
                        File(videoPath, ".nomedia").delete()
                } else {
                    if (photoPath.isDirectory)
                        File(photoPath, ".nomedia").createNewFile()

                    if (videoPath.isDirectory)
                        File(videoPath, ".nomedia").createNewFile()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks a name prefix from the numeric file type and appends the current millisecond time and
     * ext, for example "image_<millis>.png". Only the default branch checks ext; for the listed
     * types a null ext is appended as "null".
     */
    fun getFileNameByType(fileType: Int, ext: String?): String {
        return when (fileType) {
            2 -> "image_" + System.currentTimeMillis() + "." + ext
            3 -> "video_" + System.currentTimeMillis() + "." + ext
            9 -> "document_" + System.currentTimeMillis() + "." + ext
            5 -> "voice_" + System.currentTimeMillis() + "." + ext
            11 -> "gif_" + System.currentTimeMillis() + "." + ext
            else -> {
                if (ext != null && !ext.isEmpty()) {
                    "unknown_" + System.currentTimeMillis() + "." + ext
                } else {
                    "unknown_" + System.currentTimeMillis() + ".unknown"
                }
            }
        }
    }

    /**
     * Builds a new JPEG path in the core file controller's image folder; any exception is printed
     * and gives null. The file itself is not created here.
     */
    @JvmStatic
    fun generatePicturePath(): File? {
        try {
            val storageDir = NCPCore.getInstance().getFile().getDir(FileController.FileType.IMAGES);
            // The stamp has one-second resolution, so two calls within the same second return the
            // same path.
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            return File(storageDir, "IMG_" + timeStamp + ".jpg")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds a new MP4 path named "VID_" plus a one-second timestamp, in the album folder when
     * getAlbumDir returns one; any exception is printed and gives null.
     */
    @JvmStatic
    fun generateVideoPath(): File? {
        try {
            // Without mounted storage there is no album: the app's own video folder takes the recording.
            val storageDir = getAlbumDir() ?: NCPCore.getInstance().getFile().getDir(FileController.FileType.VIDEOS)
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            return File(storageDir, "VID_" + timeStamp + ".mp4")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Picks a pictures folder: the app-named folder under the shared Pictures directory when
     * storage is mounted and, on API 23 and later, read or write permission is granted. If that
     * folder can't be made, the app-specific external pictures folder is returned. Without
     * permission it uses the cache directory; with unmounted storage it returns null.
     */
    private fun getAlbumDir(): File? {
        var storageDir: File? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ChatUiController.getAppContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                    ChatUiController.getAppContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    storageDir = File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), NCPCore.applicationName)
                    // mkdirs returns false both on failure and when the folder already exists, so
                    // the exists check tells the two apart.
                    if (!storageDir.mkdirs()) {
                        if (!storageDir.exists()) {
                            Log.d(TAG, "getAlbumDir: failed to create directory")
                            return ChatUiController.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        }
                    }
                } else {
                    Log.d(TAG, "getAlbumDir: External storage is not mounted READ/WRITE.")
                }
            } else {
                // On API 23 and later without storage permission the cache directory is used, and
                // the external files folder only if cacheDir is null.
                storageDir = ChatUiController.getAppContext().cacheDir
                if (storageDir != null) {
                } else {
                    storageDir = ChatUiController.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                }
            }
        } else {
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                storageDir = File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), NCPCore.applicationName)
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d(TAG, "getAlbumDir: failed to create directory")
                        return ChatUiController.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    }
                }
            } else {
                Log.d(TAG, "getAlbumDir: External storage is not mounted READ/WRITE.")
            }
        }

        return storageDir
    }


    /**
     * Starts an ACTION_VIEW activity for an existing file, with read permission granted to the
     * receiving app; a null file, a null activity or a missing file does nothing. If starting
     * fails with a known MIME type, it retries once as text/plain, and a failure of that retry is
     * thrown to the caller.
     */
    @Throws(Exception::class)
    fun openForView(file: File?, activity: Activity?) {
        if (file == null || activity == null) {
            return
        }

        if (file.exists()) {
            var realMimeType: String? = null
            val newIntent = Intent(Intent.ACTION_VIEW)
            // The grant lets the viewer read the content URI built below.
            newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val myMime = android.webkit.MimeTypeMap.getSingleton()


            var idx: Int = file.absolutePath.lastIndexOf('.');
            if (idx != -1) {
                val ext = file.absolutePath.substring(idx + 1)
                realMimeType = myMime.getMimeTypeFromExtension(ext.lowercase(Locale.getDefault()))
                if (realMimeType == null || realMimeType.isEmpty())
                    realMimeType = null
            }

            val appId = activity.packageName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newIntent.setDataAndType(FileProvider.getUriForFile(activity, "$appId.provider", file),
                        realMimeType ?: "text/plain")
            } else {
                newIntent.setDataAndType(Uri.fromFile(file), realMimeType ?: "text/plain")
            }
            // Only a real MIME type gets the retry; with an unknown type the intent already
            // carries text/plain, so it is started once below.
            if (realMimeType != null) {
                try {
                    activity.startActivityForResult(newIntent, 500)
                } catch (e: Exception) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        newIntent.setDataAndType(FileProvider.getUriForFile(activity, "$appId.provider", file),
                                "text/plain")
                    } else {
                        newIntent.setDataAndType(Uri.fromFile(file), "text/plain")
                    }
                    activity.startActivityForResult(newIntent, 500)
                }

            } else {
                activity.startActivityForResult(newIntent, 500)
            }
        }
    }

    /**
     * Uses the active network from ConnectivityManager; with no active network the answer is
     * false.
     */
    @JvmStatic
    fun isInternetConnected(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo?.isConnected ?: false
    }

    /**
     * ColorStateList takes the first state set that matches, and the empty set matches every
     * state, so it must stay last: selected views get selectColor and all others defaultColor.
     */
    @JvmStatic
    fun badgeTabSelector(@ColorInt defaultColor: Int, @ColorInt selectColor: Int): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        val colors = intArrayOf(selectColor, defaultColor)
        return ColorStateList(states, colors)
    }

    /**
     * Resolves the action name to a MessageAction and returns its localized label; recognised
     * actions without a branch here give "". The name must match one of MessageAction's values for
     * valueOf to succeed.
     */
    fun getActionText(context: Context, remoteAction: String): String {
        var action = ""
        val act = MessageAction.valueOf(remoteAction)
        when {
            act === typing -> action = context.getString(R.string.typing)
            act === choosingContact -> action = context.getString(R.string.choosing_contact)
            act === geoLocation -> action = context.getString(R.string.geo_location)
            act === recordingAudio -> action = context.getString(R.string.recordAudio)
            act === recordingVideo -> action = context.getString(R.string.recordVidio)
            act === uploadingAudio -> action = context.getString(R.string.uploadAudio)
            act === uploadingVideo -> action = context.getString(R.string.uploadVideo)
            act === uploadingImage -> action = context.getString(R.string.uploadImage)
            act === uploadingDocument -> action = context.getString(R.string.uploadDoc)
            act === cancel -> action = context.getString(R.string.cancel)
        }
        return action
    }

    /**
     * Picks a loading animation for the action name by comparing plain strings, so an unknown name
     * gives null instead of failing; recording actions share Wave and all upload actions share
     * ChasingDots.
     */
    fun getActionSprite(remoteAction: String): Sprite? {
        val sprite: Sprite?
        sprite = if (remoteAction == typing.name) {
            ThreeBounce()
        } else if (remoteAction == geoLocation.name) {
            Pulse()
        } else if (remoteAction == recordingVideo.name || remoteAction == recordingAudio.name) {
            Wave()
        } else if (remoteAction == uploadingAudio.name
                || remoteAction == uploadingDocument.name
                || remoteAction == uploadingImage.name
                || remoteAction == uploadingVideo.name) {
            ChasingDots()
        } else {
            null
        }
        return sprite
    }


    /**
     * Reads the account's text size once and caches it; without an account, or until the
     * preference is set, the size is 16. A stored value of 0 is read again on every call.
     */
    @JvmStatic
    fun getMsgTextSize(): Int {
        if(msgTextSize == 0) {
            msgTextSize = NCPCore.getInstance().currentAccount?.getIntPref(FieldKey.msgTextSize, 16) ?: 16
        }
        return msgTextSize
    }

    /**
     * Loads the monospace font once; if loading throws, the default typeface is cached instead, so
     * later calls do not retry.
     */
    @JvmStatic
    fun getCodeFont(): Typeface? {
        try {
            if (codeTypeface == null) {
                codeTypeface = ResourcesCompat.getFont(ChatUiController.getAppContext(), R.font.courier)
            }
        } catch (e: Exception) {
            codeTypeface = Typeface.DEFAULT
            Log.e(TAG, "getFont: " + e.message)
        }

        return codeTypeface
    }

    /**
     * Returns "" when lastOnline is 0, the just-now text within 30 seconds (60 * 500 ms), and
     * otherwise a lowercased relative time span from Dates.
     */
    fun getOnlineText(ctx: Context, lastOnline: Long): String {

        var lastSeenDate: String = ""

        if (lastOnline != 0L) {

            lastSeenDate =
                ctx.getString(R.string.posted_just_now)

            if ((System.currentTimeMillis() - lastOnline) > (60 * 500)) {

                lastSeenDate = Dates.getRelativeTimeSpanString(lastOnline).toString().lowercase(Locale.getDefault())
            }

        }

        return lastSeenDate
    }

    /**
     * Builds both padding strings with integer math from the stored text size. At size 16 the own
     * pad is 15*100/16 = 93, then 93*15/100 = 13, plus 1 gives 14 "&nbsp;". The remote pad is
     * 12*100/16 = 75, then 75*12/100 = 9. A stored size of 0 makes the division throw, and the
     * catch leaves both pads as they were.
     */
    @JvmStatic
    fun generateMsgSizes() {
        try {
            msgTextSize = NCPCore.getInstance().currentAccount?.getIntPref(FieldKey.msgTextSize, 16) ?: 16
            var spaceSize = 15
            var spacePer = spaceSize * 100 / msgTextSize
            spaceSize = spacePer * spaceSize / 100
            // At size 10, spacePer is 150 and spaceSize 150*15/100 = 22; the branch gives
            // abs(22-15)+15 = 22, so the own pad is 23 "&nbsp;".
            spaceSize = if (spacePer > 100) abs(spaceSize - 15) + 15 else spaceSize
            myMsgSpace = getSpace(spaceSize + 1)

            spaceSize = 12
            spacePer = spaceSize * 100 / msgTextSize
            spaceSize = spacePer * spaceSize / 100
            spaceSize = if (spacePer > 100) abs(spaceSize - 12) + 12 else spaceSize
            remoteMsgSpace = getSpace(spaceSize)
        } catch (e: Exception) {
            Log.e(TAG, "generateMsgSizes: " + e.message)
        }

    }

    /**
     * Repeats the HTML entity "&nbsp;" spaceCount times; zero or a negative count gives "", which
     * makes the callers below rebuild the pads on their next call.
     */
    fun getSpace(spaceCount: Int): String {
        val space = StringBuilder()
        if (spaceCount > 0) {
            for (i in 1..spaceCount) {
                space.append("&nbsp;")
            }
        }
        return space.toString()
    }




    /**
     * Rounds 3.74 times the display density to whole pixels; at density 2.0 that is 7.48, which
     * rounds to 7.
     */
    fun getSpaceWidth() : Int{
        return (3.74 * Theme.getDensity()).roundToInt()
    }


    /**
     * Builds both pads on first use; when the computed pad is empty, for example with a very large
     * text size, generateMsgSizes runs again on every call.
     */
    fun getFromMeSpace(): String {
        if (TextUtils.isEmpty(myMsgSpace))
            generateMsgSizes()

        return myMsgSpace
    }

    fun getRemoteSpace(): String {
        if (TextUtils.isEmpty(remoteMsgSpace))
            generateMsgSizes()

        return remoteMsgSpace
    }

    @JvmStatic
    /**
     * Clears [bag] when [activity] is destroyed, so a sheet's requests end with the screen it was
     * shown on.
     */
    fun clearOnDestroy(activity: Activity, bag: CompositeDisposable) {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {
                // The callback is registered on the whole application and fires for every
                // activity, so only the activity passed in clears the bag.
                if (a === activity) {
                    bag.clear()
                    // Unregistering stops the application from holding this callback, and with it
                    // the activity and bag, after the screen is gone.
                    a.application.unregisterActivityLifecycleCallbacks(this)
                }
            }
        })
    }

    /**
     * Keeps up to 15 MessageViews ready for reuse. With updated set, existing views are dropped
     * first so new ones pick up current settings. The fill runs on an IO coroutine and adds one
     * view per locked step, so readers holding the lock can take views between additions.
     */
    fun generateMsgViewCache(updated: Boolean) {
        if(updated){
            synchronized(chatMessageCellsCache) { chatMessageCellsCache.clear() }
        }

        // This size check happens without the lock, and inProgress keeps a second coroutine from
        // starting while one is still filling.
        if(chatMessageCellsCache.size < 15 && !inProgress) {
            inProgress = true
            CoroutineScope(Dispatchers.IO).launch {
                getMsgTextSize()
                var full = false
                while (!full) {
                    // fill the message cell cache up to 15 views
                    synchronized(chatMessageCellsCache) {
                        full = chatMessageCellsCache.size >= 15
                        if (!full) chatMessageCellsCache.add(MessageView(ChatUiController.getAppContext()))
                    }
                }
                // Cleared only after the loop ends, so a later call can start a new fill once
                // views have been taken.
                inProgress = false
            }
        }





    }

    /**
     * Builds a rounded rectangle in endColor with 16 dp corners, where the Bubble type decides
     * which corners are passed as 0. The own and remote branches put the zeros in different
     * argument positions, so the two sides get mirrored flat corners; startColor does not affect
     * the result.
     */
    fun getMsgBubble(startColor: Int, endColor: Int, fromMe : Boolean, type: Bubble?): Drawable {
        val radius = Theme.dp(16f)
        val drawable: Drawable? = when {
            fromMe -> {
                when (type) {
                    NOT_ANGLE -> ViewUtils.getRect(endColor, radius, radius, radius, radius)
                    START -> ViewUtils.getRect(endColor, radius, radius, 0, radius)
                    MIDDLE -> ViewUtils.getRect(endColor, radius, 0, 0, radius)
                    END -> ViewUtils.getRect(endColor, radius, 0, radius, radius)
                    else -> null
                }
            }
            else -> {
                when (type) {
                    NOT_ANGLE -> ViewUtils.getRect(endColor, radius, radius, radius, radius)
                    START -> ViewUtils.getRect(endColor, radius, radius, radius, 0)
                    MIDDLE -> ViewUtils.getRect(endColor, 0, radius, radius, 0)
                    END -> ViewUtils.getRect(endColor, 0, radius, radius, radius)
                    else -> null
                }
            }
        }
        // A null or unlisted Bubble type leaves drawable null, and this non-null assertion then
        // throws.
        return drawable!!
    }

    /**
     * Chooses colors for the bubble: outgoing SMS uses one fixed color for both ends, other
     * outgoing messages and incoming messages read their start and end colors from the theme keys.
     */
    fun getMsgBubble(isOutMsg : Boolean,
                     type: Bubble?,
                     isSms: Boolean): Drawable {
        val startColor: Int
        val endColor: Int
        if (isOutMsg) {
            if (isSms) {
                startColor = -0xff479d
                endColor = startColor
            } else {
                startColor = theme.getColor("key_outMsgStart")
                endColor = theme.getColor("key_outMsgEnd")
            }
        } else {
            startColor = theme.getColor("key_incBubbleStart")
            endColor = theme.getColor("key_incBubbleEnd")
        }
        return getMsgBubble(startColor, endColor, isOutMsg, type)
    }

    /**
     * A list with only the enabled state: views that are enabled use the theme's grey, and a view
     * in any other state, such as disabled, gets no color from this list.
     */
    fun getInputLytStatList() : ColorStateList {
        val states =  arrayOf(intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(theme.getColor("key_greyColor")  )
        return ColorStateList(states, colors)
    }


    /**
     * Offsets are fractions of the parent's size, so 0f to 1f moves the view by one full parent
     * width or height over duration milliseconds at constant speed.
     */
    @JvmStatic
    fun getTranslateAnimation(duration: Int, fromX: Float,
                              toX: Float, fromY: Float,
                              toY: Float, listener: Animation.AnimationListener?): Animation? {
        val translateAnim = TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY)
        translateAnim.duration = duration.toLong()
        // fillAfter keeps the view drawn at the end position after the animation finishes instead
        // of snapping back.
        translateAnim.fillAfter = true
        translateAnim.interpolator = LinearInterpolator()
        translateAnim.setAnimationListener(listener)
        return translateAnim
    }

    /**
     * Shows the text as a long toast; the Int overload resolves a string resource and delegates
     * here.
     */
    @JvmStatic
    fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun toast(context: Context, stringId: Int) {
        toast(context, context.getString(stringId))
    }

    /**
     * A mutable width and height pair in doubles, used for sizing media previews.
     */
    data class Size(var width: Double, var height: Double)

    /**
     * Scales the item to maxWidth and keeps its aspect ratio: maxWidth 300 with a 400x200 item
     * gives 300x150. Items at least four times wider than tall get double height: 1000x200 gives
     * 60, then 120. A zero width or height leads to infinite or NaN heights, as the math is in
     * doubles.
     */
    fun getMediaViewSize(maxWidth : Double, itemSize : Size) : Size {

        var height = (itemSize.height / itemSize.width) * maxWidth

        if ((itemSize.width / itemSize.height) >= 4) {
            height *= 2.0
        }

        return Size(maxWidth, height)
    }

    fun createStaticMap(activity: Activity, parent: FrameLayout,
                        localMessageId : String, title: String?,
                        lat: Double, lng: Double) {

        // Each message id asks for its map only once per process, even if the view is bound again
        // later.
        if(!staticMaps.contains(localMessageId)) {
            staticMaps.add(localMessageId)
            // The callback's file path is stored as the message's map thumbnail only when a file
            // is delivered and exists; otherwise nothing is saved.
            LocationUtils.getInstance(activity).getStaticMap(parent, lat, lng, title) {
                if (it != null && it.exists()) {
                    val path = it.absolutePath
                    NCPCore.getInstance().getChatKit().message
                            .saveMapThumbnail(localMessageId, path)
                }
            }
        }
    }

    /**
     * Sets fromMe by comparing owner and current account ids (the current account must be set),
     * lastIsThis when the previous message shares the owner, and isLast = false when the next one
     * does. For [A1, A2, B1] and message A2, the previous A1 makes lastIsThis true and the next B1
     * leaves isLast true, if A1's type qualifies.
     */
    @Deprecated("")
    fun getBubbleParams(messages : List<MessageObject>,
                        message: MessageObject): MessageParams {
        val position = messages.indexOf(message)
        val params = MessageParams()
        val thisAccountId = message.ownerId
        val currentAccount = NCPCore.getInstance().currentAccount!!

        params.fromMe = currentAccount.accountId == thisAccountId
        params.isLast = true
        params.lastIsThis = false
        // At position 0 the predecessor check is skipped. When the message is not in the list
        // (indexOf gives -1), both neighbour checks are skipped, leaving last = true and lastIsThis = false.
        if (position > 0) {
            val last = messages[position - 1]
            if (last != null) {
                val lastAccountId = last.ownerId

                if (thisAccountId == lastAccountId) {
                    // Only neighbours whose type is at most 11, or exactly 200 or 300, join a
                    // group; other types break it even with the same owner.
                    if (last.type <= 11 || last.type == 200 || last.type == 300) {
                        params.lastIsThis = true
                    }
                }
            }
        }

        // Positions 0 and above check the next message; the last item in the list has no next one
        // and keeps isLast = true.
        if (position >= 0) {
            val end: MessageObject? = if (position + 1 < messages.size) messages[position + 1] else null

            if (end != null) {
                val endAcc = end.ownerId
                if (thisAccountId == endAcc) {
                    if (end.type <= 11 || end.type == 200 || end.type == 300) {
                        params.isLast = false
                    }
                }
            }
        }

        return params
    }

    /**
     * Backed by the current account's formatNumber preference; with no account the getter returns
     * false and the setter does nothing.
     */
    @JvmStatic
    var formatDialedNumber: Boolean
        get() = NCPCore.getInstance().currentAccount?.getBoolPref(FieldKey.formatNumber, false) ?: false
        set(value) {
            NCPCore.getInstance().currentAccount?.setBoolPref(FieldKey.formatNumber, value)
        }

    /**
     * Uses the region from the number's calling code, or selectedCountry when none is found.
     */
    @JvmStatic
    fun getCountryCodeOrDefault(number: String): String  {
        return getCountryIsoCode(number) ?: selectedCountry
    }

    /**
     * Looks up a region from the leading digits, trying three, then two, then one digit, and
     * returns the first region that is not "ZZ", which libphonenumber returns for unknown codes.
     * For "1212..." the codes are 121, 12 and 1; the first two give "ZZ" and 1 gives "US". A
     * number with no digits returns null.
     */
    @JvmStatic
    fun getCountryIsoCode(number: String?): String? {
        val number = PhoneNumberUtil.normalizeDigitsOnly(number)
        var iso: String? = null;
        if(number.trim().isNotEmpty()) {
            // Shorter numbers leave the longer prefixes at 0, and a 0 prefix skips its lookup.
            val code3: Int = if (number.length > 2) number.substring(0, 3).toInt() else 0
            val code2: Int = if (number.length > 1) number.substring(0, 2).toInt() else 0
            val code1: Int = number.substring(0, 1).toInt()
            if(code3 != 0) {
                iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code3)
                iso = if("ZZ" == iso) null else iso
            }
            if(iso == null && code2 != 0) {
                iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code2)
                iso = if("ZZ" == iso) null else iso
            }
            if(iso == null) {
                iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code1)
                iso = if("ZZ" == iso) null else iso
            }
        }
        return iso
    }


    /**
     * Maps category codes 1 through 5 to badge icons from the app UI resources; any other category
     * returns null, so callers can hide the badge.
     */
    @JvmStatic
    fun getAccountCategoryIcon(accountObject : AccountObject) : Int? {
        return when (accountObject.category) {
            2 -> nexus.appui.R.drawable.ic_celebrity
            4 -> nexus.appui.R.drawable.ic_company
            5 -> nexus.appui.R.drawable.ic_government
            3 -> nexus.appui.R.drawable.ic_nonprofit
            1 -> nexus.appui.R.drawable.ic_verified
            else -> null
        }
    }

    /**
     * Collects the file controller's image flow on an IO coroutine and shows each file it emits on
     * the main thread. An error in the flow is logged, and collection ends without changing the
     * image.
     */
    fun loadImage(fileId: String, img: ImageView) {
        CoroutineScope(Dispatchers.IO).launch {
            val fileController = NCPCore.getInstance().getFile()
            // catch only handles errors raised upstream; failures while setting the image are
            // handled by the try inside collect.
            fileController.loadImage(fileId, true).catch { error ->
                Logger.log("ChatUiUtils:loadImage", error.toString())
            }.collect { imgFile ->
                    withContext(Dispatchers.Main) {
                        // Clears any color filter before showing the image; a null file makes the
                        // non-null assertion throw, which is logged, and the image stays as it
                        // was.
                        try {
                            //Drawable from path
                            img.colorFilter = null
                            img.setImageURI(Uri.parse(imgFile!!.absolutePath))
                        } catch (ex: Exception) {
                            Logger.log("ChatUiUtils:loadImage", ex.toString())
                        }
                    }
                }
        }
    }


}
