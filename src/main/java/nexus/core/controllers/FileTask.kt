/*
 * Runs one HTTP file transfer and reports its progress: either it downloads a server resource to a
 * local path, or it uploads a local file as multipart form data. startTask returns a cold flow, so
 * the request runs only when the flow is collected, on Dispatchers.IO. While bytes move, and once
 * at the end, the task replaces its status, emits itself on the flow and notifies its weakly held
 * observer. The collector and the observer therefore read the same task object and the same
 * status. The final status is SUCCESS with a path or filename, ERROR with a cause, or CANCELLED.
 */
package nexus.core.controllers

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.headers
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.util.StringValues

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

import nexus.core.NCPCore
import nexus.core.methods.Serializable
import nexus.core.util.Logger
import nexus.core.util.Utils

/**
 * The delegate constructor parameter is not kept as given; it is wrapped in a WeakReference below,
 * so the task does not keep its observer alive.
 */
class FileTask(
    val type: Type,
    val localUrl: String,
    val serverUrl: String, delegate: TaskProgressObserver
) {

    init {
        Logger.log("FileTask", "init: $type, serverUrl:$serverUrl, localUrl:$localUrl")
    }

    var job: Job? = null
    /**
     * Starts as INITIALIZED with the default progress of 1.0; the code below replaces the whole
     * Status object on each update.
     */
    var status: Status = Status(state = State.INITIALIZED)
    /**
     * Each notification calls get() and does nothing when it returns null, so an observer that has
     * been garbage collected is simply skipped.
     */
    var delegate = WeakReference(delegate)

    /**
     * Keys the transfer by its source: the remote URL for downloads and the local path for
     * uploads.
     */
    val id: String
        get() = when (type) {
            Type.DOWNLOAD -> serverUrl
            Type.UPLOAD -> localUrl
        }

    /**
     * result holds the absolute local path after a download or the server's filename after an
     * upload; error holds the cause when state is ERROR.
     */
    data class Status(
        var state: State,
        val progress: Double = 1.0,
        val result: String? = null,
        val error: Throwable? = null
    )

    enum class State {
        INITIALIZED, PROCESSING, CANCELLED, SUCCESS, ERROR
    }

    enum class Type {
        DOWNLOAD, UPLOAD,
    }

    suspend fun startTask(ktor: HttpClient, heads: StringValues): Flow<FileTask> {
        // channelFlow is needed because send is called from inside Ktor's suspend progress
        // listeners, not only from the flow body.
        return channelFlow {
            try {
                when (type) {
                    Type.DOWNLOAD -> {
                        val response = ktor.request {
                            url(serverUrl)
                            method = HttpMethod.Get
                            expectSuccess = true
                            headers {
                                appendAll(heads)
                            }
                            onDownload { bytesSentTotal, contentLength ->
                                println("Received $bytesSentTotal bytes from $contentLength, fraction: ${bytesSentTotal.div((contentLength ?: 0L).toDouble())}")
                                // Progress is bytes received divided by the declared length, e.g.
                                // 512 of 2048 gives 0.25; with no length or a length of 0 it
                                // reports 0.0 instead of dividing.
                                status = Status(
                                    state = State.PROCESSING,
                                    progress = contentLength?.takeIf { it > 0L }?.let { bytesSentTotal.toDouble().div(it) } ?: 0.0
                                )
                                send(this@FileTask)
                                delegate.get()?.taskChanged(this@FileTask)
                            }
                        }

                        if (response.status == HttpStatusCode.NotFound)
                            status = Status(
                                state = State.ERROR,
                                error = Exception("response status failed ${response.status.description}")
                            )
                        else {
                            // The whole body is buffered in memory and then written to localUrl,
                            // replacing any existing file there.
                            val byteArray = response.call.body<ByteArray>()
                            val file = File(localUrl)
                            file.writeBytes(byteArray)
                            status = Status(
                                state = State.SUCCESS,
                                result = file.absolutePath,
                            )
                        }
                        // A single final emission carries the terminal status; the observer is
                        // notified after the when block.
                        send(this@FileTask)
                    }

                    Type.UPLOAD -> {
                        val response = ktor.request {
                            url(serverUrl)
                            expectSuccess = true
                            headers {
                                appendAll(heads)
                            }


                            // The file is read fully into memory while the request is built; a
                            // missing file throws here and lands in the generic ERROR branch.
                            val uploadingFile = File(localUrl)
                            setBody(MultiPartFormDataContent(
                                formData {
                                    append("description", "empty")
                                    // The file part carries the MIME type from
                                    // Utils.getFileMimeType and the file's name in
                                    // Content-Disposition.
                                    append("file", uploadingFile.readBytes(), Headers.build {
                                        append(HttpHeaders.ContentType, Utils.getFileMimeType(uploadingFile))
                                        append(HttpHeaders.ContentDisposition, "filename=${uploadingFile.name}")
                                    })
                                },
                                boundary = "WebAppBoundary"
                            ))

                            onUpload { bytesSentTotal, contentLength ->
                                println("Sent $bytesSentTotal bytes from $contentLength, fraction: ${bytesSentTotal.div((contentLength ?: 0L).toDouble())}")
                                // Same fraction as for downloads, e.g. 300 of 1200 bytes sent
                                // gives 0.25.
                                status = Status(
                                    state = State.PROCESSING,
                                    progress = bytesSentTotal.toDouble().div(contentLength ?: 0L)
                                )
                                send(this@FileTask)
                                delegate.get()?.taskChanged(this@FileTask)
                            }
                            method = HttpMethod.Post
                        }

                        if (!response.status.isSuccess())
                            status = Status(
                                state = State.ERROR,
                                error = Exception("response status failed ${response.status.description}")
                            )
                        else {
                            // The body is decoded as UTF-8 and parsed into UploadResult. The
                            // upload counts as SUCCESS only when parsing yields an object whose
                            // success flag is true, and then its filename becomes the result.
                            val responseText = response.bodyAsText(charset("utf-8"))
                            Logger.log("UploadFile", responseText)
                            val result =
                                NCPCore.instance.json.adapter(UploadResult::class.java)
                                    .fromJson(responseText)
                            if (result != null && result.success) {
                                status = Status(
                                    state = State.SUCCESS,
                                    result = result.filename,
                                )
                            } else {
                                status = Status(
                                    state = State.ERROR,
                                    error = Exception("response success = false $result")
                                )
                            }
                        }
                        send(this@FileTask)
                    }
                }
                delegate.get()?.taskChanged(this@FileTask)

            } catch (te: TimeoutCancellationException) {
                status = Status(
                    state = State.ERROR,
                    error = te
                )
                send(this@FileTask)
                delegate.get()?.taskChanged(this@FileTask)
                te.printStackTrace()
            } catch (ce: CancellationException) {
                // Marks the task CANCELLED and notifies the observer without sending, because the
                // flow is being cancelled. It then rethrows so that cancellation keeps propagating
                // to the collector.
                status = Status(state = State.CANCELLED)
                delegate.get()?.taskChanged(this@FileTask)
                throw ce
            } catch (t: Throwable) {
                // Any other failure becomes ERROR with the throwable as its cause. This covers I/O
                // errors and the exception Ktor raises for non-2xx responses when expectSuccess is
                // set.
                status = Status(
                    state = State.ERROR,
                    error = t
                )
                send(this@FileTask)
                delegate.get()?.taskChanged(this@FileTask)
                t.printStackTrace()
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * The JSON reply to an upload; url and message default to null when absent.
     */
    @Serializable
    data class UploadResult(
        var success: Boolean,
        val filename: String,
        var url: String? = null,
        var message: String? = null
    )

}
