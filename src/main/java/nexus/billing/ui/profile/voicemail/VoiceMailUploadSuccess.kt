package nexus.billing.ui.profile.voicemail

/**
 * The recorded greeting is uploaded: it is added under the name entered before the upload.
 */
internal fun VoiceMailFragment.showUploadSuccess(fileId: String) {
    progressDialog.dismiss()
    addGreeting(fileId, enteredName)
}
