package nexus.billing.ui.profile.voicemail

import androidx.appcompat.app.AlertDialog

import nexus.appui.Theme
import nexus.billing.R

internal suspend fun VoiceMailFragment.showUploadError() {
    progressDialog.dismiss()
    val b = AlertDialog.Builder(requireContext(), Theme.dialogTheme)
    b.setMessage(R.string.error_upload_file)
    b.setNegativeButton(R.string.cancel) { dialog, _ ->
        dialog.dismiss()
    }
    b.setPositiveButton(R.string.repeat) { dialog, _ ->
        dialog.dismiss()
        // Retry reuses uploadingUrl; if it is null by then, the button only closes the dialog.
        uploadingUrl?.let { upload(it) }
    }
    b.create().show()
}
