/*
 * Downloads a voicemail from serverUrl into localUrl through the core file manager and reacts to
 * each status the download flow emits. Collecting suspends the caller until the flow completes. On
 * success the fragment's stored voiceMailResult is shown on the main thread. On error the progress
 * dialog is closed and an error dialog is shown.
 */
package nexus.billing.ui.profile.voicemail

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.core.NCPCore
import nexus.core.controllers.FileTask
import nexus.core.controllers.getFile

internal suspend fun VoiceMailFragment.downloadVoiceMail(serverUrl: String, localUrl: File) {
    val fileManager = getFile(NCPCore.getInstance())
    val flow = fileManager.addDownloadTask(serverUrl, localUrl.absolutePath, true)
    flow.collect {
        // Every state other than SUCCESS and ERROR is ignored.
        when (it.status.state) {
            FileTask.State.SUCCESS -> {
                // voiceMailResult is read at the moment of success; when it is null, nothing is
                // shown.
                withContext(Dispatchers.Main) { voiceMailResult?.let { showVoiceMails(it) } }
            }
            FileTask.State.ERROR -> {
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(requireActivity(), null, getString(R.string.request_error_repeat), false)
                }
            }
            else -> {}
        }
    }
}
