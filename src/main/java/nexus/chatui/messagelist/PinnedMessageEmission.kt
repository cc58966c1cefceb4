package nexus.chatui.messagelist

import androidx.lifecycle.LiveDataScope
import nexus.chat.getChatKit
import nexus.chat.models.MessageObject
import nexus.core.NCPCore

internal suspend fun LiveDataScope<MessageObject?>.emitPinnedMessage(
    pinnedId: Long?,
    model: MessageListViewModel,
) {
    // A null id emits null to clear the pinned message.
    if (pinnedId == null) {
        emit(null)
    } else {
        // Use the locally stored message, falling back to the server when it isn't cached.
        NCPCore.getInstance().getChatKit().message.getLocalMessage(model.channelId, pinnedId)
            ?.also { emit(it) }
            ?: NCPCore.getInstance().getChatKit().message.requestMessageGet(model.channelId, pinnedId)
                .also { emit(it) }
    }
}
