/*
 * Saves a greeting by passing fileId and the fragment's current enteredName to addGreeting.
 */
package nexus.billing.ui.profile.voicemail

internal suspend fun VoiceMailFragment.saveGreeting(fileId: String) {
    addGreeting(fileId, enteredName)
}
