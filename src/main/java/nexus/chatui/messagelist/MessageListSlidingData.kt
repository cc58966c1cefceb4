package nexus.chatui.messagelist

import nexus.appui.utils.pagination.SlidingData
import nexus.chat.models.MessageObject

/**
 * Each paging request is passed straight to the view model with the size it asks for.
 */
class MessageListSlidingData(val viewModel: MessageListViewModel): SlidingData<MessageObject>() {

    override suspend fun initialLoad(position: Int, loadSize: Int): List<MessageObject> {
        return viewModel.initialLoad(position, loadSize)
    }

    override suspend fun loadPrepend(item: MessageObject, position: Int, loadSize: Int): List<MessageObject> {
        return viewModel.nextMessages(item, position, loadSize)
    }

    override suspend fun loadAppend(item: MessageObject, position: Int, loadSize: Int): List<MessageObject> {
        return viewModel.prevMessage(item, position, loadSize)
    }
}
