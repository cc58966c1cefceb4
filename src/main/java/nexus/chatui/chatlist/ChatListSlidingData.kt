package nexus.chatui.chatlist

import nexus.appui.utils.pagination.SlidingData
import nexus.chat.models.ChannelObject

/**
 * Pages of channels come from the view model: the local store first, then the server when the
 * local store is empty.
 */
class ChatListSlidingData(val viewModel: ChatListViewModel): SlidingData<ChannelObject>() {

    override suspend fun loadAppend(item: ChannelObject, position: Int, loadSize: Int): List<ChannelObject> {
        return viewModel.getLocalChannels(pageSize, position);
    }

    override suspend fun loadPrepend(item: ChannelObject, position: Int, loadSize: Int): List<ChannelObject> {
        // An empty result means nothing is ever loaded above the first page.
        return listOf();
    }

    override suspend fun initialLoad(position: Int, loadSize: Int): List<ChannelObject> {
        // Starts from the local store; the server is asked only when the store gives nothing at
        // this position.
        var result = viewModel.getLocalChannels(initialLoadSize, position);
        if (result.isNotEmpty()){
           return result;
        } else{
             // Nothing cached locally yet, fetch the channels from the server
             return viewModel.getServerChannels();
        }
    }


}
