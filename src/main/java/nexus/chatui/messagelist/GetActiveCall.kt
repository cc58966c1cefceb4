/*
 * Looks up a channel's active call and emits it as success; a null result or an exception becomes
 * an error instead.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.LiveDataScope
import nexus.appui.utils.Resource
import nexus.chat.getChatKit
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicChannel

/**
 * No loading state is emitted before the lookup starts.
 */
internal suspend fun LiveDataScope<Resource<PublicChannel.ActiveCall>>.getActiveCall(channelId: String) {
    try {
        NCPCore.getInstance().getChatKit().channel.getActiveCall(channelId).let {
            if (it == null) emit(Resource.error("Error clear", null))
            else emit(Resource.success(it))
        }
    } catch (t: Exception) {
        emit(Resource.error(t.message ?: t.toString(), null))
    }
}
