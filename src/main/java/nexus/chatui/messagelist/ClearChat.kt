/*
 * Clears a channel's messages through the chat kit, emitting loading first and then success or
 * error.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.LiveDataScope
import nexus.appui.utils.Resource
import nexus.chat.getChatKit
import nexus.core.NCPCore

internal suspend fun LiveDataScope<Resource<Boolean>>.clearChat(channelId: String) {
    emit(Resource.loading<Boolean>(null))
    try {
        if (NCPCore.getInstance().getChatKit().message.requestClearMessages(channelId)) {
            emit(Resource.success(true))
        } else {
            emit(Resource.error("Error clear", null))
        }
    } catch (t: Exception) {
        // Exceptions without a message fall back to toString, so the error text is never null.
        emit(Resource.error(t.message ?: t.toString(), null))
    }
}
