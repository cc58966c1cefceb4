/*
 * Closes the progress dialog and shows an upload error dialog. Cancel only dismisses it, while
 * repeat dismisses it and retries.
 */
package nexus.billing.ui.profile.voicemail

import androidx.appcompat.app.AlertDialog

import nexus.appui.Theme
import nexus.billing.R

internal suspend fun VoiceMailFragment.showUploadError() {
    progressDialog.dismiss()
    val builder = AlertDialog.Builder(requireContext(), Theme.dialogTheme)
    builder.setMessage(R.string.error_upload_file)
    builder.setNegativeButton(R.string.cancel) { dialog, _ ->
        dialog.dismiss()
    }
    builder.setPositiveButton(R.string.repeat) { dialog, _ ->
        dialog.dismiss()
        // A retry restarts upload with the current uploadingUrl; when it is null, nothing happens.
        uploadingUrl?.let { upload(it) }
    }
    builder.create().show()
}
