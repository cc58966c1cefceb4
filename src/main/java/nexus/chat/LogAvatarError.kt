/*
 * Logs an avatar loading failure under a fixed tag and emits nothing to the collector.
 */
package nexus.chat

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

import nexus.core.util.Logger

internal suspend fun FlowCollector<File>.logAvatarError(it: Throwable) {
    Logger.log(
        "ChannelController:loadAvatar",
        it.toString()
    )
}
