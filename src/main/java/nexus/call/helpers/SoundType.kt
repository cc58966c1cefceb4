package nexus.call.helpers

/**
 * Distinguishes the two call sounds, incoming and ringing.
 */
enum class SoundType {
    INCOMING, RINGING
}
