/*
 * Maps a possibly null channel to a LiveData of the member record: emits null for no channel,
 * otherwise leaves emission to myChannelInfo.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject

internal object ChannelMemberLiveDataMapper : (ChannelObject?) -> LiveData<ChannelMemberObject?> {
    override fun invoke(updatedChannel: ChannelObject?): LiveData<ChannelMemberObject?> {
        return liveData {
            // The builder creates a new LiveData on each call and runs only while it is observed.
            if (updatedChannel == null) emit(null) else myChannelInfo(updatedChannel)
        }
    }
}
