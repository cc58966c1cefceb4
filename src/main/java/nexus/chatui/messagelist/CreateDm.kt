/*
 * Requests a direct-message channel with the given account, emitting loading and then the channel,
 * or an error when the call returns null.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.LiveDataScope
import nexus.appui.utils.Resource
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore

internal suspend fun LiveDataScope<Resource<ChannelObject>>.createDm(accountId: String) {
    emit(Resource.loading(null))
    NCPCore.getInstance().getChatKit().channel.createDMAsync(accountId)?.let {
        emit(Resource.success(it))
    } ?: kotlin.run { emit(Resource.error("createDM error", null)) }
}
