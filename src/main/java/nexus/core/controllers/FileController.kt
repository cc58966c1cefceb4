/*
 * Runs file uploads and downloads as FileTasks and stores media under per-type folders below
 * rootPath. Tasks are kept in a map keyed by url and share one ktor HttpClient; a task starts at
 * once only while runningTasksCount is under a limit, and otherwise is returned unstarted. Each
 * task reports status changes back through taskChanged, which passes them to weak-referenced
 * observers for that id and drops the task once it has ended. While those observers are being
 * notified, calls to add or remove observers are queued and applied afterwards. The load helpers
 * return a local file if one exists; otherwise they build a server url from config.uploadUrl, the
 * fileId and a quality suffix, download the file and emit it on SUCCESS.
 */
package nexus.core.controllers

import android.text.TextUtils
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.network.NetworkConfiguration
import nexus.core.util.Utils

/**
 * Passes itself as the delegate of every FileTask it creates, so status changes come back through
 * taskChanged.
 */
class FileController(
    core: NCPCore,
    config: NetworkConfiguration,
    val rootPath: String,
    val cachePath: String,
) : AnyController(core), TaskProgressObserver {
    /**
     * True only while taskChanged walks the observer lists; addObserver and removeObserver check
     * it and queue their request instead of changing a list that is being iterated.
     */
    private var listenerInProgress: Boolean

    /**
     * Each new task and server url reads uploadUrl and headers from here, so replacing it in
     * switchAccount affects only tasks and urls created afterwards.
     */
    var config = config

    override fun switchAccount(account: Account) {
        if (account != null) {
            config = account.config
        }
    }

    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    override fun reSync() {
    }

    fun pauseTask(url: String) {
    }

    var runningTasksCount = 0

    /**
     * Compared with runningTasksCount when a task is added. A forced download may start while
     * fewer than 10 run, any other task while fewer than 5; a task over its limit comes back as a
     * one-value flow and is never started.
     */
    var maxRunningTasks = 5
    var maxForceRunningTasks = 10

    enum class FileErrors(var code: Int) {
        currentAccountNotFound(0);

        /**
         * Built once for each entry when the enum loads, with the entry name as its message, e.g.
         * "currentAccountNotFound".
         */
        val error: Throwable

        init {
            error = Throwable(name)
        }
    }

    /**
     * name is a path suffix that starts with "/". It is appended as is to server urls, and
     * loadMedia drops the slash with substring(1) to build local file names.
     */
    class FileQuality(val name: String) {
        companion object {
            val thumbnail = FileQuality("/thumbnail")
            val small = FileQuality("/small")
            val large = FileQuality("/large")
            val medium = FileQuality("/medium")
        }
    }

    enum class FileType {
        AVATARS,
        IMAGES,
        VIDEOS,
        VOICES,
        AUDIOS,
        DOCUMENTS,
        STICKERS,
        GIFS,
        MEDIA;

        /**
         * Used by getNewFileName when no extension comes from the MIME type.
         */
        val defaultExt: String
            get() = when (this) {
                MEDIA, AVATARS, IMAGES -> "jpeg"
                VIDEOS -> "mp4"
                VOICES -> "ogg"
                AUDIOS -> "mp3"
                DOCUMENTS -> "file"
                STICKERS -> "st"
                GIFS -> "gif"
            }
    }

    /**
     * Uploads are keyed by localUrl and downloads by serverUrl; while a url has an entry, it
     * counts as busy for addUploadTask, addDownloadTask and isTaskExist.
     */
    val tasks = mutableMapOf<String, FileTask>()
    /**
     * Keyed by id, so adding a listener with an id already in use replaces the old listener.
     */
    val listeners = mutableMapOf<String, suspend (Notification<FileTask?>) -> Unit>()

    fun addChangeListener(id: String, listener: suspend (Notification<FileTask?>) -> Unit) {
        listeners[id] = listener
    }

    fun removeChangeListener(id: String) = listeners.remove(id)

    /**
     * Each listener gets its own Notification and is awaited before the next one is called.
     */
    private suspend fun onChange(type: TaskChangeType, id: String, entity: FileTask? = null) {
        listeners.values.forEach { it(Notification(type, id, entity)) }
    }

    /**
     * Cleared weak references are skipped. Observer changes queued during the loop are applied
     * before a finished task is removed, and after that removal a new task may be added for the
     * same key.
     */
    override fun taskChanged(task: FileTask) {
        listenerInProgress = true
        observers[task.id]?.forEach { if (it.get() != null) it.get()!!.taskChanged(task) }
        listenerInProgress = false
        processLaterArrays()

        if (task.status.state == FileTask.State.SUCCESS || task.status.state == FileTask.State.ERROR ||
            task.status.state == FileTask.State.CANCELLED) {
            tasks.remove(task.id)
        }
    }

    /**
     * Holds weak references, so an observer can be garbage collected without calling
     * removeObserver; removeObserver prunes the cleared references.
     */
    private val observers = HashMap<String?, ArrayList<WeakReference<TaskProgressObserver>>>()

    // Observer changes requested while observers are being notified are applied afterwards
    private val addLaterArray = ArrayList<Pair<String, TaskProgressObserver>>()
    private val deleteLaterArray = ArrayList<Pair<String, TaskProgressObserver>>()

    init {
        listenerInProgress = false
        // Makes this controller available to other code under the key "FileController".
        core.storage["FileController"] = this
    }

    /**
     * A single client shared by every task and passed to startTask.
     */
    private val ktor = HttpClient(Android)

    fun addObserver(url: String, observer: TaskProgressObserver) {
        if (listenerInProgress) {
            addLaterArray.add(url to observer)
            return
        }
        // Removing first keeps an observer listed at most once per url: adding the same observer
        // twice leaves one reference.
        removeObserver(url, observer)
        if (observers[url] == null) {
            observers[url] = ArrayList()
        }
        observers[url]!!.add(WeakReference(observer))
    }

    fun removeObserver(url: String, observer: TaskProgressObserver) {
        if (listenerInProgress) {
            deleteLaterArray.add(url to observer)
            return
        }
        val array = observers[url]
        if (array != null) {
            var a = 0
            while (a < array.size) {
                val reference = array[a]
                if (reference.get() == null || reference.get() === observer) {
                    array.removeAt(a)
                    // Stepping the index back after removeAt makes the element shifted into slot a
                    // get checked: with [cleared, cleared, x], both cleared references go.
                    a--
                }
                a++
            }
            // Empty lists are dropped, so observers holds only urls that have at least one
            // reference.
            if (array.isEmpty()) {
                observers.remove(url)
            }
        }
    }

    private fun processLaterArrays() {
        // Adds run before deletes. Both lists keep every deferred request, in the order it was
        // made.
        for ((key, value) in addLaterArray) {
            // Runs after listenerInProgress is reset, so these calls apply directly instead of
            // being queued again.
            addObserver(key, value)
        }
        addLaterArray.clear()
        for ((key, value) in deleteLaterArray) {
            removeObserver(key, value)
        }
        deleteLaterArray.clear()
    }

    suspend fun addUploadTask(localUrl: String): Flow<FileTask> {
        val task = FileTask(
            type = FileTask.Type.UPLOAD,
            localUrl = localUrl,
            serverUrl = config.uploadUrl,
            delegate = this
        )
        // A duplicate localUrl gets a new task that is marked ERROR with progress 0 and is never
        // registered or started; the task already running is untouched.
        return if (tasks[localUrl] == null) {
            tasks[localUrl] = task
            if (runningTasksCount < maxRunningTasks) {
                task.startTask(ktor, heads = config.headers(config.uploadUrl))
            } else {
                flowOf(task)
            }
        } else {
            task.apply { status = FileTask.Status(FileTask.State.ERROR, 0.0, error = Exception("Task exist with url: $localUrl")) }
            flowOf(task)
        }
    }

    suspend fun addDownloadTask(
        serverUrl: String,
        localUrl: String,
        force: Boolean,
    ): Flow<FileTask> {
        // A url already in progress yields its existing task once that task has ended, and no
        // second download starts.
        tasks[serverUrl]?.let { running ->
            return flow {
                // Polls every 100 ms and emits only once, with the task in its final state, so
                // this caller sees no progress updates.
                while (running.status.state == FileTask.State.INITIALIZED || running.status.state == FileTask.State.PROCESSING) delay(100)
                emit(running)
            }
        }
        val task = FileTask(
            FileTask.Type.DOWNLOAD,
            localUrl = localUrl,
            serverUrl = serverUrl,
            delegate = this
        )
        // Registered before the limit checks, so even a task that never starts blocks later
        // downloads of the same url.
        tasks[serverUrl] = task
        // If force holds and runningTasksCount is 10 or more, the normal check below fails too.
        // With 7 running, a forced task starts and a normal one is returned unstarted.
        if (force) {
            if (runningTasksCount < maxForceRunningTasks) {
                return task.startTask(ktor, heads = config.headers(serverUrl))
            }
        }
        if (runningTasksCount < maxRunningTasks) {
            return task.startTask(ktor, heads = config.headers(serverUrl))
        }
        return flowOf(task)
    }

    fun cancelTask(url: String) {
        // Only the job is cancelled. The entry leaves tasks once the task reports CANCELLED.
        tasks[url]?.let {
            it.job?.cancel()
        }
    }

    fun isTaskExist(url: String) = tasks[url] != null

    /**
     * A queued task whose job is null gives false here, while isTaskExist gives true.
     */
    fun isDownloading(url: String) = tasks[url]?.let {
        it.type == FileTask.Type.DOWNLOAD && it.job?.isActive == true
    } ?: false

    fun isUploading(url: String) = tasks[url]?.let {
        it.type == FileTask.Type.UPLOAD && it.job?.isActive == true
    } ?: false

    /**
     * With thumb, a local thumbnail wins over the full local file; with neither, the file is
     * downloaded to a new UUID-named jpeg. The returned flow is cold, so addDownloadTask runs only
     * when it is collected, while the target file name is fixed when this method is called.
     */
    suspend fun loadAvatar(
        fileId: String?,
        localName: String?,
        localThumbName: String?,
        thumb: Boolean,
    ): Flow<File> {
        if (thumb) {
            if (localThumbName != null && fileExist(FileType.AVATARS, localThumbName)) {
                return flowOf(getFile(FileType.AVATARS, localThumbName))
            } else if (localName != null && fileExist(FileType.AVATARS, localName)) {
                return flowOf(getFile(FileType.AVATARS, localName))
            } else if (fileId != null) {
                val saveFile = getNewFile(FileType.AVATARS, "jpeg")
                val serverUrl = getServerUrl(
                    fileId,
                    FileType.AVATARS,
                    thumb
                )
                return flow {
                    addDownloadTask(serverUrl, saveFile.absolutePath, true)
                        .collect {
                            // Intermediate states are ignored. SUCCESS emits the file and ERROR
                            // throws, so a failure reaches the collector as an exception; this
                            // branch passes no cause, while the non-thumb branch below attaches
                            // the task's error.
                            when (it.status.state) {
                                FileTask.State.SUCCESS -> {
                                    emit(saveFile)
                                }
                                FileTask.State.ERROR -> {
                                    throw Exception("download avatar error")
                                }
                                else -> {
                                }
                            }
                        }
                }
            } else {
                return flow { throw Exception("url not provided for download avatar") }
            }
        } else {
            if (localName != null && fileExist(FileType.AVATARS, localName)) {
                return flowOf(getFile(FileType.AVATARS, localName))
            } else if (fileId != null) {
                val serverUrl = getServerUrl(
                    fileId,
                    FileType.AVATARS,
                    thumb
                )
                val saveFile = getNewFile(FileType.AVATARS, "jpeg")
                return flow {
                    addDownloadTask(serverUrl, saveFile.absolutePath, true)
                        .collect {
                            when (it.status.state) {
                                FileTask.State.SUCCESS -> {
                                    emit(saveFile)
                                }
                                FileTask.State.ERROR -> {
                                    throw Exception("download avatar error", it.status.error)
                                }
                                else -> {
                                }
                            }
                        }
                }
            } else {
                return flow { throw Exception("url not provided for download avatar") }
            }
        }
    }

    suspend fun loadImage(fileId: String, thumb: Boolean = true): Flow<File> {
        // A thumbnail is stored in the AVATARS folder and asks for the small quality, while a full
        // image goes to IMAGES and uses the bare url. In both cases the file is named fileId.jpeg,
        // so a later call finds it without downloading.
        val type = if (thumb) FileType.AVATARS else FileType.IMAGES
        val saveName = "$fileId.jpeg"
        if (fileExist(type, saveName)) {
            return flowOf(getFile(type, saveName))
        } else {
            val saveFile = File(getDir(type), saveName)
            val serverUrl = getServerUrl(fileId, type, thumb)
            return flow {
                addDownloadTask(serverUrl, saveFile.absolutePath, true).collect {
                    when (it.status.state) {
                        FileTask.State.SUCCESS -> {
                            emit(saveFile)
                        }
                        FileTask.State.ERROR -> {
                            throw Exception("download avatar error")
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    suspend fun loadMedia(fileId: String, quality: FileQuality): Flow<File> {
        val type = FileType.MEDIA
        // For fileId "abc" and FileQuality.small this gives "abc_small.jpeg", and the url below
        // gives uploadUrl + "abc/small".
        val saveName = "${fileId + "_" + quality.name.substring(1)}.jpeg"
        if (fileExist(type, saveName)) {
            return flowOf(getFile(type, saveName))
        } else {
            val saveFile = File(getDir(type), saveName)
            val serverUrl = config.uploadUrl + fileId + quality.name
            return flow {
                addDownloadTask(serverUrl, saveFile.absolutePath, true)
                    .collect {
                        when (it.status.state) {
                            FileTask.State.SUCCESS -> {
                                emit(saveFile)
                            }

                            FileTask.State.ERROR -> {
                                throw Exception("download avatar error $fileId")
                            }

                            else -> {
                            }
                        }
                    }
            }
        }
    }

    fun getDir(type: FileType): File {
        // For rootPath "/data" and IMAGES this is "/data/media/images/". It is created on any call
        // that finds it missing, so every helper below can rely on the folder.
        val path = "$rootPath/media/${type.name.lowercase()}/"
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdirs()
        }
        return dir
    }

    fun getFile(type: FileType, filename: String): File {
        val dir = getDir(type)
        return File(dir, filename)
    }

    fun getNewFile(type: FileType, extension: String): File {
        val dir = getDir(type)
        return File(dir, "${UUID.randomUUID()}.$extension")
    }

    fun copyFile(
        type: FileType,
        path: String,
        extension: String,
        withName: Boolean = false
    ): File {
        val dir = getDir(type)
        val name: String
        // With withName the source file name is kept; otherwise a new UUID name with the given
        // extension is used. copyTo with overwrite true replaces any file of that name.
        if (withName) {
            name = File(path).name
        } else {
            name = "${UUID.randomUUID()}.$extension"
        }
        val destFile = File(dir, name)
        return File(path).copyTo(destFile, true)
    }

    fun getFileUrl(type: FileType, fileName: String): String {
        val name = fileName.replace(":", "_")
        val dir = getDir(type)
        // Joins the folder path with fileName as passed; getDir creates the folder if needed.
        return "$dir/$fileName"
    }

    fun getNewFileName(type: FileType, mimeType: String?): String {
        var ext: String? = null
        if (mimeType != null) {
            ext = Utils.getExtensionFromMime(mimeType)
        }
        // isEmpty covers both null and "", so either one falls back to the type's default, e.g. a
        // null MIME type for VIDEOS gives "<uuid>.mp4".
        if (TextUtils.isEmpty(ext)) {
            ext = type.defaultExt
        }
        return UUID.randomUUID().toString() + "." + ext
    }

    fun fileExist(type: FileType, filename: String): Boolean {
        val dir = getDir(type)
        val f = File(dir, filename)
        // A directory with that name counts as missing.
        return f.exists() && f.isFile
    }

    fun getServerUrl(
        fileId: String,
        type: FileType,
        thumb: Boolean,
    ): String {
        // With thumb, image-like types get "/small", VIDEOS get "/thumbnail" and all other types
        // get the bare url; without thumb the url is always bare. For uploadUrl "U", fileId "42"
        // and VIDEOS with thumb, the result is "U42/thumbnail".
        return if (thumb) {
            when (type) {
                FileType.AVATARS,
                FileType.IMAGES,
                FileType.GIFS,
                FileType.MEDIA,
                -> config.uploadUrl + fileId + FileQuality.small.name
                FileType.VIDEOS -> config.uploadUrl + fileId + FileQuality.thumbnail.name
                else -> config.uploadUrl + fileId
            }
        } else config.uploadUrl + fileId
    }
}
