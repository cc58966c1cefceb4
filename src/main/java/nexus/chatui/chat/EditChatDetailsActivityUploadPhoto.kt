/*
 * Uploads a new chat photo from the edit-details screen, and every view change is made on the main
 * thread. It shows the progress spinner and fixes the image rotation. If the device is offline, it
 * shows a toast and stops; otherwise it collects the upload task's status flow. Cancellation or
 * error hides the spinner and calls setInfo to restore the shown details, while success passes the
 * returned file id to changeIcon.
 */
package nexus.chatui.chat

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.controllers.FileTask
import nexus.core.controllers.getFile

suspend fun EditChatDetailsActivity.uploadPhoto(photoPath: String) {
    withContext(Dispatchers.Main) {
        imgProgress.visibility = View.VISIBLE
    }
    // The rotated path, not photoPath, is what gets uploaded, and the rotation runs even when the
    // upload is then skipped.
    val path: String = ChatImageUtils.changeImageRotation(photoPath)
    if (!ViewUtils.isOnline(activity)) {
        withContext(Dispatchers.Main) {
            ChatUiUtils.toast(activity, R.string.error_upload_file)
            imgProgress.visibility = View.GONE
            setInfo()
        }
        return
    }
    // Upload the rotated image and react to the task's state changes
    NCPCore.instance.getFile().addUploadTask(path)
        .collect {
            when(it.status.state) {
                FileTask.State.CANCELLED -> {
                        withContext(Dispatchers.Main) {
                        ChatUiUtils.toast(activity, R.string.error_upload_file)
                        imgProgress.visibility = View.GONE
                        setInfo()
                    }
                }
                FileTask.State.SUCCESS -> {
                        val fileId = it.status.result
                        // A success with a null result leaves the spinner visible and changes no
                        // icon.
                        if (fileId != null) {
                            withContext(Dispatchers.Main) {
                            imgProgress.visibility = View.GONE
                            changeIcon(fileId)
                        }
                    }
                }
                FileTask.State.ERROR -> {
                        withContext(Dispatchers.Main) {
                        ChatUiUtils.toast(activity, R.string.error_upload_file)
                        imgProgress.visibility = View.GONE
                        setInfo()
                    }
                }
                else -> return@collect
            }
        }
}
