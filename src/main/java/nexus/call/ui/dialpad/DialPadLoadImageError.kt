/*
 * Logs an image-loading failure under a fixed tag.
 */
package nexus.call.ui.dialpad

internal fun logLoadImageError(error: Throwable) {
    nexus.core.util.Logger.log("Utils:loadImage", error.toString())
}
