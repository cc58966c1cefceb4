package nexus.chatui.chatlist

import nexus.appui.utils.pagination.SlidingData
import nexus.chat.models.ChannelObject

/**
 * Pages of channels come from the view model: the local store first, then the server when the
 * local store is empty.
 */
class ChatListSlidingData(val viewModel: ChatListViewModel): SlidingData<ChannelObject>() {

    override suspend fun loadAppend(item: ChannelObject, position: Int, loadSize: Int): List<ChannelObject> {
        // Chats that came in meanwhile shift the offset: those the list shows already are left out.
        val shown = viewModel.getDelegate()?.currentList.orEmpty().map { it.id }
        return viewModel.getLocalChannels(pageSize, position).filter { it.id !in shown }
    }

    override suspend fun loadPrepend(item: ChannelObject, position: Int, loadSize: Int): List<ChannelObject> {
        // An empty result means nothing is ever loaded above the first page.
        return listOf();
    }

    override suspend fun initialLoad(position: Int, loadSize: Int): List<ChannelObject> {
        // Starts from the local store; the server is asked only when the store gives nothing at
        // this position.
        var result = viewModel.getLocalChannels(initialLoadSize, position);
        if (result.isEmpty()){
             // Nothing cached locally yet, fetch the channels from the server
             result = viewModel.getServerChannels();
        }
        // Chats the list took in while these loaded stay in it.
        val shown = viewModel.getDelegate()?.currentList.orEmpty()
        return shown + result.filter { ch -> shown.none { it.id == ch.id } }
    }


}
