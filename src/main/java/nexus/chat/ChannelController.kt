package nexus.chat

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.flow
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.FieldKey
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Registers itself in core storage and network subscriptions during construction, so other parts
 * can reach it as soon as it exists.
 */
class ChannelController(core: NCPCore) : AnyController(core) {
    protected var channelQueue = arrayListOf<String>()

    init {
        core.storage.set("ChannelController", this)

        // Keyed by the notify method name; assigning replaces any subscriber already stored for
        // that method.
        core.network.subscriptions[ChannelActionNotify().method] = ChannelActionSubscriber(core.network, this)

        // "Channel" pushes arrive as PublicChannel arrays and are handed to channelUpdates.
        core.network.subscribe("Channel", PublicChannel::class.java) { channelUpdates(it) }
    }

    override fun switchAccount(account: Account) {
    }

    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    override fun reSync() {
        // The synced flag is set before the delete-and-sync coroutine has run, not after it
        // finishes.
        NCPCore.instance.currentAccount?.setBoolPref(FieldKey.channelsSynced, true)
        getChatKit(core).scope.launch {
            deleteAllAndSyncChannels()
        }
    }

    // region Subscribers
    private fun channelUpdates(chats: Array<PublicChannel>) = getChatKit(core).scope.launch {
        // Database work runs on the chat kit scope, so callers of channelUpdates are not blocked
        // by it.
        core.database.run(ChannelUpdatesHandler(this@ChannelController, chats))
    }

    internal fun channelAction(params: ChannelActionNotify.Params) {
        getChatKit(core).channelActionEvent.accept(params)
    }
    // endregion

    // region Avatar
    suspend fun loadAvatar(channelObj: ChannelObject, thumb: Boolean) =
        flow(ChannelLoadAvatarBlock(channelObj, this@ChannelController, thumb))

    /**
     * Failures are logged and swallowed; callers get no signal that the save failed.
     */
    internal fun saveAvatar(localChannelId: String, fileName: String, thumb: Boolean) {
        try {
            core.database.run(ChannelSaveAvatarHandler(localChannelId, thumb, fileName, this))
        }
        catch (ex: Exception) {
            Logger.log("ChannelController:saveAvatar", ex)
        }
    }
    // endregion

    // region Channel
    // The transaction's result is not used; a new empty list is returned
    suspend fun getAll(): ArrayList<ChannelObject> {
        core.database.runInTransaction(ChannelGetAllTransaction())
        return ArrayList()
    }

    // The transaction's result is not used; a new empty list is returned
    suspend fun getUnreadChannels(): ArrayList<ChannelObject> {
        core.database.runInTransaction(ChannelGetUnreadChannelsTransaction())
        return ArrayList()
    }

    suspend fun getByIdSync(localChannelId: String?) = core.database.runInTransaction(ChannelGetByIdSyncTransaction(localChannelId))

    suspend fun getByChannelIdSync(channelId: String?) = core.database.runInTransaction(ChannelGetByChannelIdSyncTransaction(channelId))

    suspend fun getCallsCount(channelId: String?, missed: Boolean) = core.database.runInTransaction(ChannelGetCallsCountTransaction(channelId, missed))

    /**
     * Suspends until the HTTP callback, socket handler, timeout or error path resumes with a
     * channel or null.
     */
    suspend fun requestByChannelIdSync(channelId: String) = suspendCancellableCoroutine<ChannelObject?> { obs ->
        val req = GetChannel(GetChannel.Params(arrayOf(channelId)))
        // Fixed to SOCKET here, so the SOCKET branch handles every call.
        val requestType = NetworkController.RequestType.SOCKET
        // In seconds; scheduled as 1000 * 30 = 30000 ms below.
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    var requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    // The hand-built ParameterizedType gives the adapter
                    // RequestModel<GetChannel.Params>, so params are encoded with their real type
                    // rather than an erased one.
                    var strJson = core.json.adapter<RequestModel<GetChannel.Params>>(object : ParameterizedType {
                        override fun getOwnerType() = null

                        override fun getRawType() = RequestModel::class.java

                        override fun getActualTypeArguments(): Array<Type> {
                            return arrayOf(GetChannel.Params::class.java)
                        }
                    }).toJson(requestModel)
                    Logger.log(core.network.TAG, "request: $strJson", false)

                    val call = core.network.apiClient.newCall(
                        Request.Builder()
                            .headers(if (requestType == NetworkController.RequestType.HTTP_DEFAULT) core.network.defaultConfig.getHeaders(false, true) else core.network.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                core.network.defaultConfig.apiKey
                            ))
                            .post(RequestBody.create(MediaType.parse("UTF-8"), strJson))
                            .url(if (requestType == NetworkController.RequestType.HTTP_DEFAULT) core.network.defaultConfig.httpUrl else core.network.accountConfig.httpUrl)
                            .build()
                    )
                    call.enqueue(ChannelRequestCallback(core.network, req, this@ChannelController, obs))
                }
                catch (ex: Exception) {
                    Logger.log("${core.network.TAG}:encode", ex, true)
                    // Built with only an error, so result is null, the handler below is skipped
                    // and the caller resumes with null.
                    val responseModel = ResponseModel<GetChannel.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    responseModel.result?.apply {
                        core.database.run(ChannelRequestErrorHandler(this@ChannelController, this, obs))
                    }
                    responseModel.error?.apply {
                        Logger.log(this)
                        obs.resume(null)
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    var requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    val strJson = core.json.adapter<RequestModel<GetChannel.Params>>(object : ParameterizedType {
                        override fun getOwnerType() = null

                        override fun getRawType() = RequestModel::class.java

                        override fun getActualTypeArguments(): Array<Type> {
                            return arrayOf(GetChannel.Params::class.java)
                        }
                    }).toJson(requestModel)

                    val timer = Timer()
                    // The timeout task gets the timer so it can cancel it and resume the caller if
                    // no reply comes within 30000 ms.
                    timer.schedule(ChannelRequestTimeout(req, timer, core.network, this@ChannelController, obs), 1000 * timeOut)
                    // Registered under req.id before sending, so a reply or the timeout can find
                    // this entry.
                    core.network.requests[req.id] = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*strJson.toByteArray()),
                        false,
                        timer,
                        ChannelRequestSocketHandler(req, core.network, this@ChannelController, obs)
                    )
                    // Only sent while SYNCED or CONNECTED; otherwise the entry stays in requests
                    // with sent false.
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        // Marked sent only after sendRequest returns; if it throws, the catch
                        // resumes with null and sent stays false.
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $strJson", false, Logger.LogType.Debug)
                    }
                }
                catch (ex: Exception) {
                    Logger.log(core.network.TAG, ex.message
                            ?: ex.toString(), req.method, true)
                    // Result is passed as null explicitly, so only the error branch runs.
                    val responseModel = ResponseModel<GetChannel.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    responseModel.result?.apply {
                        core.database.run(ChannelRequestErrorHandler(this@ChannelController, this, obs))
                    }
                    responseModel.error?.apply {
                        Logger.log(this)
                        obs.resume(null)
                    }
                }
            }
            else -> {
            }
        }
    }

    suspend fun getLocalChannelsList(limit: Int, offset: Int): MutableList<ChannelObject> =
        core.database.runInTransaction(ChannelGetLocalChannelsListTransaction(limit, offset))
    // endregion
}
