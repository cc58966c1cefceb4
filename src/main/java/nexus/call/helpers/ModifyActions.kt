package nexus.call.helpers

/**
 * Each action has its inverse here: hold/unhold, pause/resume, add/remove, mute/unMute.
 */
enum class ModifyActions {
    hold,
    unhold,
    pauseVideo,
    resumeVideo,
    addVideo,
    removeVideo,

    /** mute audio from the user peer it self */
    mute,

    /** unmute audio from the user peer it self */
    unMute
}
