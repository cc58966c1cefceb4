package nexus.core.controllers

import nexus.core.util.Logger

/**
 * Logs an error raised while loading an avatar.
 */
internal fun logAvatarLoadError(error: Throwable) {
    // A throwable without a message is logged with an empty string.
    Logger.log(
        tag = "AccountController:loadAvatar",
        message = error.message ?: ""
    )
}
