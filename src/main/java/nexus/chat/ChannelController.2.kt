package nexus.chat

import nexus.chat.methods.chat.GetAllChannels
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController

class ChannelController : AnyController() {

    enum class ChannelControllerError(var code: Int) {
        CurrentAccountNotFound(0),
        ChannelNotFound(1),
        ChannelCreateError(2),
        ChannelGetAllError(3);
        /**
         * One Throwable per constant, shared by every throw.
         */
        val error = Throwable(name)
    }

    /**
     * Retrieve all channels
     */
    suspend fun requestAllChannels(
        pageCount: Int = 50,
        reSync: Boolean = false
    ): List<ChannelObject> {
        val channels = ArrayList<ChannelObject>()
        var channelList = requestAllPaged(null, pageCount)
        while (channelList.isNotEmpty()) {
            // Each page is saved in its own transaction, so earlier pages stay stored if a later
            // request fails.
            val savedChannels = core.database.runInTransaction(
                savedChannelsBlock(this, channelList, reSync))
            channels += savedChannels
            // A short page means the server has no more channels
            if (channelList.size < pageCount) {
                break
            }
            // The cursor for the next page is the last saved channel's id.
            val fromId = channels.lastOrNull()?.channelId
            channelList = requestAllPaged(fromId, pageCount)
        }
        // Duplicates keep their first occurrence. Inactive channels were already saved above and
        // are only dropped from the returned list.
        return channels.distinctBy { it.channelId }.filter { it.isActive }
    }

    suspend fun requestAllChannelsOld(): List<ChannelObject> {
        val result = core.network.request<GetAllChannels.Result>(
            GetAllChannels(GetAllChannels.Params()),
            NetworkController.RequestType.SOCKET,
            30
        )
        if (result.result != null) {
            return core.database.runInTransaction(
                savedChannelsBlock(this, result)).filter { it.isActive }
        } else {
            throw(result.error ?: ChannelControllerError.ChannelGetAllError.error)
        }
    }
}
