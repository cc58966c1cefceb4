/*
 * Keeps the local channel store in step with the server and gives the rest of the chat kit its
 * channel operations. Channel pushes arrive through the network subscriptions set up at
 * construction and are saved under saveLock. Each page of the paged sync holds the same lock while
 * it is saved, so the two never interleave. saveChannels maps a PublicChannel onto stored
 * channels, members, roles and messages, then sends create, update and delete notifications.
 * Server requests are encoded as RequestModel JSON and stored in network.requests with a 30-second
 * Timer; they are sent over the socket only when it is CONNECTED or SYNCED. Replies and timeouts
 * come back through helper callbacks that resume a coroutine or drive an Rx emitter.
 */
package nexus.chat

import android.util.Log
import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nexus.chat.extentions.findLastMessage
import nexus.chat.methods.LinkPreview
import nexus.chat.methods.TenorResult
import nexus.chat.methods.chat.ChannelAction
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.chat.methods.chat.CreateChannel
import nexus.chat.methods.chat.GetAllChannels
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.chat.methods.chat.GetChannel
import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.chat.methods.chat.UpdateParticipantDelivery
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.NetworkController.ConnectionState.CONNECTED
import nexus.core.controllers.NetworkController.ConnectionState.SYNCED
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.RequestType.HTTP
import nexus.core.controllers.NetworkController.RequestType.HTTP_AUTH
import nexus.core.controllers.NetworkController.RequestType.HTTP_DEFAULT
import nexus.core.controllers.NetworkController.RequestType.SOCKET
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.controllers.account
import nexus.core.controllers.getAccount
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.FieldKey
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString
import okio.ByteString.Companion.toByteString


/**
 * One instance is built per NCPCore. Its constructor registers it and wires the network
 * subscriptions, so channel pushes are only handled once it has been built.
 */
class ChannelController(core: NCPCore) : AnyController(core) {

    /** Held while pushed channels or a page of the paged sync are saved, in the order asked. */
    private val saveLock = Mutex()

    init {
        // Stored in core.storage under the key "ChannelController", so a lookup by that key
        // returns this instance.
        core.storage.set("ChannelController", this)

        // Notifications whose method equals ChannelActionNotify's method are routed to a
        // ChannelActionNotifyHandler. The handler is given both the network controller and this
        // controller.
        core.network.subscriptions[ChannelActionNotify().method] = ChannelActionNotifyHandler(core.network, this)

        // Pushes on the "Channel" subscription are decoded as PublicChannel arrays and handed to
        // channelUpdates. That call returns at once and does the saving on the chat kit scope.
        core.network.subscribe("Channel", PublicChannel::class.java) { channelUpdates(it) }
    }

    /**
     * Left empty: this controller does no channel work of its own when the account changes.
     */
    override fun switchAccount(account: Account) {
    }

    /**
     * Left empty: socket state changes are not acted on here. Requests stored unsent by the
     * methods below are not resent from this controller.
     */
    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    /**
     * Wipes every stored channel, message, role and member and rebuilds them from the server. The
     * call returns immediately while the work runs on the chat kit scope.
     */
    override fun reSync() {
        // The synced flag is set once the delete-and-sync coroutine has finished.
        getChatKit(core).scope.launch {
            deleteAllAndSyncChannels()
            // The account is read from the NCPCore singleton, not from core. When no account is
            // current, the safe call skips the flag and nothing is set.
            NCPCore.instance.currentAccount?.setBoolPref(FieldKey.channelsSynced, true)
        }
    }

    // region Subscribers
    private fun channelUpdates(chats: Array<PublicChannel>) = getChatKit(core).scope.launch {
        // Database work runs on the chat kit scope, so callers of channelUpdates are not blocked
        // by it. Never alongside a page of the paged sync, so a channel both bring is saved once.
        saveLock.withLock { core.database.run(ChannelUpdateSaver(this@ChannelController, chats)) }
    }

    /**
     * Pushes the action parameters into the chat kit's channelActionEvent without touching the
     * database.
     */
    internal fun channelAction(params: ChannelActionNotify.Params) {
        getChatKit(core).channelActionEvent.accept(params)
    }
    // endregion

    // region Avatar
    suspend fun loadAvatar(channelObj: ChannelObject, thumb: Boolean) =
        loadAvatarFlow(channelObj, thumb)

    /**
     * Hands the local channel id, the thumb flag and the file name to SaveAvatarTransaction on the
     * database. Any exception is logged and swallowed, so the caller never sees a failure.
     */
    internal fun saveAvatar(localChannelId: String, fileName: String, thumb: Boolean) {
        try {
            core.database.run(SaveAvatarTransaction(localChannelId, thumb, fileName, this))
        }
        catch (ex: Exception) {
            Logger.log("ChannelController:saveAvatar", ex)
        }
    }
    // endregion

    // region Channel
    @Suppress("UNCHECKED_CAST")
    suspend fun getAll(): ArrayList<ChannelObject> =
        ArrayList(core.database.runInTransaction { getAllActiveChannels(this) } as? List<ChannelObject> ?: listOf())

    /**
     * Reads the channels that ChannelObject.findUnreadChannels selects, inside one transaction.
     */
    suspend fun getUnreadChannels(): ArrayList<ChannelObject> =
        core.database.runInTransaction { ChannelObject.findUnreadChannels(this) }

    /**
     * A null id returns null without opening a lookup. Otherwise it returns the channel found by
     * its local id, or null when none is stored.
     */
    suspend fun getByIdSync(localChannelId: String?) = core.database.runInTransaction { localChannelId?.let { ChannelObject.findBy(this, it) } }

    /**
     * Same as getByIdSync but looks the channel up by its server channelId.
     */
    suspend fun getByChannelIdSync(channelId: String?) = core.database.runInTransaction { channelId?.let { ChannelObject.findByChannelId(this, it) } }

    /**
     * Passes the missed flag straight to findCallsCount. A null channelId, or a null count, gives
     * 0.
     */
    suspend fun getCallsCount(channelId: String?, missed: Boolean) = core.database.runInTransaction { channelId?.let { MessageObject.findCallsCount(this, it, missed) } ?: 0 }

    /**
     * Asks the server for one channel by its server id and suspends until the request ends. Three
     * things can end it: the decode lambda gets a reply, the timeout task fires, or an encode
     * failure resumes with null. Both the decode lambda and the timeout task are handed obs and
     * this controller.
     */
    suspend fun requestByChannelIdSync(channelId: String) = suspendCancellableCoroutine<ChannelObject?> { obs ->
        val req = GetChannel(GetChannel.Params(arrayOf(channelId)))
        // requestType is SOCKET, which selects the socket branch. timeOut counts seconds.
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    var requestModel = RequestModel(req.id, req.version, req.method, req.params)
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
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), strJson))
                            .url(if (requestType == NetworkController.RequestType.HTTP_DEFAULT) core.network.defaultConfig.httpUrl else core.network.accountConfig.httpUrl)
                            .build()
                    )
                    call.enqueue(ByChannelIdSyncCallback(core.network, req, this@ChannelController, obs))
                }
                catch (ex: Exception) {
                    Logger.log("${core.network.TAG}:encode", ex, true)
                    val responseModel = ResponseModel<GetChannel.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    responseModel.result?.apply {
                        core.database.run(RequestByChannelIdSyncLambda(this@ChannelController, this, obs))
                    }
                    responseModel.error?.apply {
                        Logger.log(this)
                        obs.resume(null)
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    // Unlike the HTTP branch, req.id is used as it stands. That one id keys both
                    // the JSON body and the entry in network.requests.
                    var requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    val strJson = core.json.adapter<RequestModel<GetChannel.Params>>(object : ParameterizedType {
                        override fun getOwnerType() = null

                        override fun getRawType() = RequestModel::class.java

                        override fun getActualTypeArguments(): Array<Type> {
                            return arrayOf(GetChannel.Params::class.java)
                        }
                    }).toJson(requestModel)

                    // The timer fires after 30 000 ms (1000 * 30) and runs ByChannelIdTimeoutTask.
                    // The task is given the request, the timer, the network, this controller and
                    // obs.
                    val timer = Timer()
                    timer.schedule(ByChannelIdTimeoutTask(req, timer, core.network, this@ChannelController, obs), 1000 * timeOut)
                    // The request is stored before any send, so a reply can be matched to its
                    // decode lambda by req.id. sent starts as false, and the Timer travels with
                    // the entry.
                    core.network.requests[req.id] = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*strJson.toByteArray()),
                        false,
                        timer,
                        ByChannelIdDecodeLambda(req, core.network, this@ChannelController, obs)
                    )
                    // Sends only when the socket is SYNCED or CONNECTED. Otherwise the entry stays
                    // in network.requests with sent false, and the coroutine stays suspended until
                    // the request is answered or the timer fires.
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        // The !! reads back the entry stored just above, so it is present unless
                        // something removed it in between.
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $strJson", false, Logger.LogType.Debug)
                    }
                }
                catch (ex: Exception) {
                    Logger.log(core.network.TAG, ex.message
                            ?: ex.toString(), req.method, true)
                    // The model carries only EndpointError.requestEncodeError, so the error block
                    // runs. It logs the error and resumes the caller with null instead of
                    // throwing.
                    val responseModel = ResponseModel<GetChannel.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    responseModel.result?.apply {
                        core.database.run(RequestByChannelIdSyncLambda(this@ChannelController, this, obs))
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

    /**
     * Returns one page of active channels: up to limit rows after skipping offset, as a mutable
     * list.
     */
    suspend fun getLocalChannelsList(limit: Int, offset: Int): MutableList<ChannelObject> =
        core.database.runInTransaction { ChannelObject.findAllActiveList(this, limit, offset).toMutableList() }

    /**
     * The current account's member entry in the local channel; throws ChannelNotFound when there
     * is none.
     */
    suspend fun getMyChannelInfo(localChannelId: String): ChannelMemberObject =
        getLocalChannelRecipient(localChannelId, core.currentAccount!!.accountId)
            ?: throw ChannelControllerError.ChannelNotFound.error

    /**
     * Delegates to the message controller's requestClearMessages for this channelId.
     */
    suspend fun clearChatRemote(channelId: String) = core.chatKit.message.requestClearMessages(channelId)

    /**
     * Same as calling getActiveCall: fetches the channel's active call from the server, or null
     * when the request fails to encode or send.
     */
    suspend fun getCurrentCall(channelId: String) = getActiveCall(channelId)
    // endregion

    // region Sync

    enum class ChannelControllerError(var code: Int) {
        // code values 0 to 3 follow the declaration order of the constants.
        CurrentAccountNotFound(0),
        ChannelNotFound(1),
        ChannelCreateError(2),
        ChannelGetAllError(3);
        // Each constant's Throwable is created once, when the enum is initialised. Every throw of,
        // say, ChannelNotFound.error therefore throws the same instance with the same stack trace.
        val error = Throwable(name)
    }

    /**
     * Retrieve all channels
     */
    suspend fun requestAllChannels(
        pageCount: Int = 50,
        reSync: Boolean = false
    ): List<ChannelObject> {
        // Gathers the channels each page's save returns. Duplicates across pages are removed only
        // at the end.
        val channels = ArrayList<ChannelObject>()
        // The first page has no cursor. If it fails or comes back empty, requestAllPaged returns
        // an empty array, the loop never runs and the result is an empty list.
        var channelList = requestAllPaged(null, pageCount)
        while (channelList.isNotEmpty()) {
            // The lock is held for the save only, not during the network request. Pushed channel
            // updates can therefore be saved between pages, but never in the middle of one.
            val savedChannels = saveLock.withLock { core.database.runInTransaction(
                savedChannelsAction(channelList, reSync)) }
            channels += savedChannels
            // A short page means the server has no more channels
            if (channelList.size < pageCount) {
                break
            }
            // The cursor for the next page is the last received channel's id.
            val fromId = channelList.lastOrNull()?.id
            // A later page that fails also comes back empty, which ends the loop with the earlier
            // pages already saved. Example: pageCount 50 with pages of 50 and then 12 gives two
            // saves and stops after the second.
            channelList = requestAllPaged(fromId, pageCount)
        }
        // distinctBy keeps the first channel seen for each channelId, then inactive channels are
        // dropped. Example: pages [A, B] and [B2, C] with the same channelId for B and B2 and C
        // inactive give [A, B].
        return channels.distinctBy { it.channelId }.filter { it.isActive }
    }

    /**
     * Single-request sync that fetches every channel in one socket call with a 30-second timeout.
     * It throws the server error, or ChannelGetAllError when the reply carries neither a result
     * nor an error.
     */
    suspend fun requestAllChannelsOld(): List<ChannelObject> {
        val result = core.network.request(
            GetAllChannels(GetAllChannels.Params()),
            NetworkController.RequestType.SOCKET,
            30
        )
        if (result.result != null) {
            // Every received channel is saved through saveAllChannels in one transaction. Only the
            // active ones are returned.
            return core.database.runInTransaction {
                saveAllChannels(this, result) }.filter { it.isActive }
        } else {
            throw(result.error ?: ChannelControllerError.ChannelGetAllError.error)
        }
    }
    // endregion

    // region Paged sync and remote channels
    // Wraps the network layer's callback-based channel requests in suspending functions. The two
    // request methods report failures differently: requestAllPaged returns an empty array, and
    // requestRemoteChannels throws.




    /**
     *  Request All Channels Paged
     *
     */
    private suspend fun requestAllPaged(fromId: String?, count: Int): Array<PublicChannel> =
        suspendCancellableCoroutine<ResponseModel<GetAllChannelsPaged.Response>> { obs ->

            val req = GetAllChannelsPaged(GetAllChannelsPaged.Params(fromId, count))
            // Each call asks for one page of count channels starting after fromId; a null fromId
            // asks for the first page.
            val network = core.network
            val type = SOCKET
            val timeOut = 30L
            when (type) {
                HTTP, HTTP_DEFAULT, HTTP_AUTH -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val encoded = network.core.json.adapter<RequestModel<*>>(RequestAllPagedRequestType().type).toJson(
                            RequestModel(req.id, req.version, req.method, req.params)
                        )
                        Logger.log(network.TAG, "request: $encoded", false)

                        val headers: Headers
                        val url: String
                        // HTTP_DEFAULT requests use the default configuration instead of the account's
                        if (RequestType.HTTP_DEFAULT == type) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        }
                        else {
                            headers = network.accountConfig.getHeaders(type == HTTP_AUTH, true, network.defaultConfig.apiKey)
                            url = network.accountConfig.httpUrl
                        }

                        network.apiClient.newCall(Request.Builder()
                            .headers(headers)
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                            .url(url)
                            .build())
                            .enqueue(RequestAllPagedCallback(network, req, obs))
                    }
                    catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        obs.resume(ResponseModel(req.method, req.id, req.version, error = EndpointError.requestEncodeError))
                    }
                }
                SOCKET -> {
                    // Encode the request
                    try {
                        val decode = network.core.json.adapter<RequestModel<*>>(RequestAllPagedRequestTypeAlt().type).toJson(
                            RequestModel(req.id, req.version, req.method, req.params)
                        )

                        // Schedule a timeout task for the request
                        val timer = Timer()
                        // After 30 000 ms RequestAllPagedTimeout runs with the request, timer,
                        // network and obs. Whatever response it resumes with passes through the
                        // mapping at the end of this function.
                        timer.schedule(RequestAllPagedTimeout(req, timer, network, obs), timeOut * 1000)

                        // Create the [WebSocketRequest] object
                        val webSocketRequest = WebSocketRequest(req.id, ByteString.of(*decode.toByteArray()), false, timer, RequestAllPagedLambda(req, network, obs))

                        // Save the socket request
                        network.requests[req.id] = webSocketRequest

                        // In case we are not connected, we do not attempt to send the request
                        if (network.currentState != SYNCED && network.currentState != CONNECTED) {
                            network.requests[req.id] = webSocketRequest
                            // Returning here leaves the coroutine suspended. It resumes only when
                            // the stored request is answered or the timer fires.
                            return@suspendCancellableCoroutine
                        }

                        // Attempt to send the decoded request
                        network.socket.sendRequest(webSocketRequest.byteString)
                        // Marked sent only after sendRequest returns. If sendRequest throws, the
                        // catch below resumes with an encode error and the entry stays in
                        // network.requests unsent.
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        Logger.log(network.TAG, "sendRequest: $decode", false, Logger.LogType.Debug)

                    } catch (ex: Exception) {
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        // A failure to encode or send resumes with requestEncodeError, which the
                        // mapping below turns into an empty page.
                        obs.resume(ResponseModel(req.method, req.id, req.version, null, EndpointError.requestEncodeError))
                    }
                }
                else -> {}
            }


        }.let { response ->
            response.result?.channels ?: run {
                // Any response without a result is logged and becomes an empty array, whether or
                // not it carries an error. requestAllChannels treats that as the end of the sync.
                Logger.log("requestAllPaged", "error, ${response.error?.toString() ?: "null"}")
                arrayOf()
            }
        }

    /**
     *  Search Local Channels
     *
     *  [text] Search text
     *  [limit] Limit
     *
     */
    suspend fun searchLocalChannels(text: String, limit: Int = 15): List<ChannelObject> =
        core.database.runInTransaction(SearchLocalChannels(text, limit))




    /**
     * Fetches channels by server id and suspends until the request ends. Unlike requestAllPaged,
     * an encode or send failure throws into the caller. An empty id array is still sent as a
     * request.
     */
    suspend fun requestRemoteChannels(channelIds: Array<String>): List<PublicChannel> = suspendCancellableCoroutine { obs ->

        val req = GetChannel(GetChannel.Params(channelIds))
        val network = core.network
        val type = SOCKET
        val timeOut = 30L
        when (type) {
            HTTP, HTTP_DEFAULT, HTTP_AUTH -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val encoded = network.core.json.adapter<RequestModel<*>>(GetChannelRequestToken().type).toJson(
                        RequestModel(req.id, req.version, req.method, req.params)
                    )
                    Logger.log(network.TAG, "request: $encoded", false)

                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT requests use the default configuration instead of the account's
                    if (RequestType.HTTP_DEFAULT == type) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    }
                    else {
                        headers = network.accountConfig.getHeaders(type == HTTP_AUTH, true, network.defaultConfig.apiKey)
                        url = network.accountConfig.httpUrl
                    }

                    network.apiClient.newCall(Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                        .url(url)
                        .build())
                        .enqueue(RemoteChannelsCallback(network, req, obs))
                }
                catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    ResponseModel<GetChannel.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError).let {
                        it.result?.let { result -> obs.resume(result.channels.toList()) }
                        it.error?.let { error ->
                            obs.resumeWithException(error.throwable)
                            Logger.log(error)
                        }
                    }
                }
            }
            SOCKET -> {
                // Encode the request
                try {
                    val decode = network.core.json.adapter<RequestModel<*>>(GetChannelRequestTokenAlt().type).toJson(
                        RequestModel(req.id, req.version, req.method, req.params)
                    )

                    // Schedule a timeout task for the request
                    val timer = Timer()
                    // After 30 000 ms RemoteChannelsTimeoutTask runs. Both it and
                    // RemoteChannelsResponseHandler receive obs, and either can end the wait.
                    timer.schedule(RemoteChannelsTimeoutTask(req, timer, network, obs), timeOut * 1000)

                    // Create the [WebSocketRequest] object
                    val webSocketRequest = WebSocketRequest(req.id, ByteString.of(*decode.toByteArray()), false, timer, RemoteChannelsResponseHandler(req, network, obs))


                    // Save the socket request
                    network.requests[req.id] = webSocketRequest

                    // In case we are not connected, we do not attempt to send the request
                    if (network.currentState != SYNCED && network.currentState != CONNECTED) {
                        network.requests[req.id] = webSocketRequest
                        // As in requestAllPaged, the coroutine stays suspended here until the
                        // stored request is answered or times out.
                        return@suspendCancellableCoroutine
                    }

                    // Attempt to send the decoded request
                    network.socket.sendRequest(webSocketRequest.byteString)
                    webSocketRequest.sent = true
                    network.requests[req.id] = webSocketRequest
                    Logger.log(network.TAG, "sendRequest: $decode", false, Logger.LogType.Debug)

                } catch (ex: Exception) {
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                    // Built with only requestEncodeError, so the error block runs: error.throwable
                    // is thrown into the caller, and the error is then logged.
                    ResponseModel<GetChannel.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError).let {
                        it.result?.let { result -> obs.resume(result.channels.toList()) }
                        it.error?.let { error ->
                            obs.resumeWithException(error.throwable)
                            Logger.log(error)
                        }
                    }
                }
            }
            else -> {}
        }


    }


    // endregion

    // region Calls and local lookups

    /**
     * The list starts empty and holds only what findAllCalls stores inside one transaction. It is
     * returned only after that transaction block finishes.
     */
    suspend fun findAllCalls(
        limit: Int, offset: Int
    ) = kotlin.jvm.internal.Ref.ObjectRef<ArrayList<ChannelObject>>().apply {
        // Starts from a fresh empty list, so calls never share results.
        element = arrayListOf()
        this@ChannelController
            .core
            .database
            .runInTransaction {
                // The package-level findAllCalls is named in full. It receives the open database,
                // the Ref, limit and offset, and whatever it stores in element is returned.
                nexus.chat.findAllCalls(
                    this,
                    this@apply,
                    limit = limit,
                    offset = offset
                )
            }
    }.element

    /**
     * Same shape as findAllCalls, filled by the package-level findMissedCalls. The list stays
     * empty if that function stores nothing.
     */
    suspend fun findMissedCalls(
        limit: Int, offset: Int
    ) = kotlin.jvm.internal.Ref.ObjectRef<ArrayList<ChannelObject>>().apply {
        element = arrayListOf()
        this@ChannelController
            .core
            .database
            .runInTransaction { nexus.chat.findMissedCalls(this, this@apply, limit, offset) }
    }.element

    /**
     * Scans the channel's calls in the order findCalls returns them and keeps the first match.
     * With isMissed false any call matches. With isMissed true only a call whose callTime is
     * exactly 0.0 matches, so a call with no media or call data is never taken as missed.
     */
    suspend fun getLastCall(
        channelId: String, isMissed: Boolean
    ): MessageObject? {
        var call: MessageObject? = null
        this@ChannelController
            .core
            .database
            .runInTransaction {
                // findCalls gets false as its third argument here, as it does in getCallHistory.
                call = MessageObject.findCalls(this, channelId, false)
                    .firstOrNull { !isMissed || it.mediaObject?.call?.callTime == 0.0 }
            }

        return call
    }

    /**
     * A null limit is passed straight to findCalls. The list is filled inside the transaction and
     * returned after it.
     */
    suspend fun getCallHistory(
        channelId: String,
        limit: Int? = null
    ) = arrayListOf<MessageObject>().apply {
        this@ChannelController.core.database.runInTransaction { addAll(MessageObject.findCalls(this, channelId, false, limit)) }
    }


    /**
     * Cold Observable: each subscription runs the lookup on the io scheduler and delivers on the
     * main thread. It either emits the channel and completes, or fails with the shared
     * ChannelNotFound throwable.
     */
    fun getById(id: String, loadMembers: Boolean = true): Observable<ChannelObject> {
        return Observable.create<ChannelObject> {
            this.core.database.run {
                ChannelObject.findBy(this, id)?.let { channel -> it.onNext(channel); it.onComplete() }
                    ?: it.onError(ChannelControllerError.ChannelNotFound.error)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * FindDmByAccountIdBlock receives the emitter and decides what is emitted. The lookup runs on
     * io and results arrive on the main thread.
     */
    fun findDmByAccountId(accountId: String): Observable<ChannelObject> {
        return Observable.create<ChannelObject> {
            this.core.database.run(FindDmByAccountIdBlock(accountId, it))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns null when the package-level finder yields nothing or yields something other than a
     * ChannelObject.
     */
    suspend fun findDmByAccountIdAsync(accountId: String): ChannelObject? {
        return this.core.database.runInTransaction {
            nexus.chat.findDmByAccountIdAsync(
                this,
                accountId = accountId
            )
        } as? ChannelObject
    }

    /**
     * ChannelLookupAction receives the server channelId, the emitter and this controller, and
     * decides what is emitted.
     */
    fun getByChannelId(channelId: String): Observable<ChannelObject> {
        return Observable.create<ChannelObject> {
            this.core.database.run(ChannelLookupAction(channelId, it, this))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Rx counterpart of searchLocalChannels. SearchChannelsTransaction gets the text, the limit
     * (15 by default) and the emitter.
     */
    fun searchChannels(text: String, limit: Int = 15): Observable<ArrayList<ChannelObject>> {
        return Observable.create<ArrayList<ChannelObject>> {
            this.core.database.run(SearchChannelsTransaction(text, limit, it))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns up to limit members (100 by default) of the local channel, copied into a fresh list
     * inside one transaction.
     */
    suspend fun getLocalChannelRecipients(
        localChannelId: String,
        limit: Int = 100
    ) = arrayListOf<ChannelMemberObject>()
        .apply {
            this@ChannelController
                .core
                .database
                .runInTransaction {
                    addAll(ChannelMemberObject.findAllBy(this, localChannelId, limit))
                }
        }


    /**
     * Returns the member row for accountId in the local channel, or null when there is none.
     * getMyChannelInfo builds on this.
     */
    suspend fun getLocalChannelRecipient(localChannelId: String, accountId: String): ChannelMemberObject? {
        var result: ChannelMemberObject? = null
        this@ChannelController
            .core
            .database
            .runInTransaction {
                result = ChannelMemberObject.findBy(this, accountId, localChannelId)
            }
        return result
    }

    // endregion

    // region Save

    //    ======= LOCAL DATABASE METHODS =========
    internal fun saveChannels(db: SQLiteDatabase, channels: Array<PublicChannel>, sync: Boolean = false, notify: Boolean = false): List<ChannelObject> {
        // Without a current account nothing is saved and an empty list is returned. me is used
        // below to tell the current account's recipient entry from everyone else's.
        val me = core.currentAccount ?: return emptyList()
        // Each channel that gets through the loop without an exception is added here in input
        // order. This includes a channel just deleted because the account was kicked.
        val items = arrayListOf<ChannelObject>()

        // Each channel is processed in its own try. A channel that throws, for example on a
        // non-numeric message id, is logged and skipped, and the rest are still saved.
        for (item in channels) {
            try {
                // find channels already in database
                val list = ChannelObject.findByChannelId(db, item.id)

                // check if it is DM
                val isDM = item.channelType?.let { item.channelType == "DM" } ?: (list?.channelType == "DM")

                // find owner of channel object
                val accountId = if (isDM) {
                    // For a DM the owner is the first recipient who is not the current account. If
                    // the push has no such recipient, the stored ownerId is kept. Example:
                    // recipients [me, X] give X.
                    item.recipients?.firstOrNull { rec -> rec.accountID != me.accountId }?.accountID ?: list?.ownerId
                } else item.ownerId ?: list?.ownerId

                // create new channel entry if need
                var isNew = false
                // A channel not yet stored under this server id is either matched to a stored DM
                // with the same other account, or created with a fresh local UUID. Only a newly
                // created one sets isNew, so a matched DM goes down the update path rather than
                // being inserted.
                val channel: ChannelObject = if (list == null) {
                    // findDM is only tried when the channel is a DM whose other account is known.
                    val dm = if (accountId != null && isDM) ChannelObject.findDM(db, accountId) else null
                    val created = dm ?: ChannelObject(UUID.randomUUID().toString()).apply {
                        if (item.channelType == null) {
                            Log.e("ChannelController", "saveChannels: channelType = null")
                            // A new channel pushed without a type triggers a separate GetChannel
                            // request. This save carries on with the fields it already has.
                            requestGetChannel(item.id)
                        }
                        isNew = true
                    }

                    // change channel channelId
                    created.channelId = item.id
                    created
                } else list

                // find owner of channel
                accountId?.let {
                    // getOwner inserts a placeholder account and requests its profile when the
                    // account is not stored yet, so owner is set whenever accountId is known.
                    channel.owner = getOwner(db, accountId)
                    channel.ownerId = accountId
                }

                // Each field is copied only when present in the push, so a partial push leaves the
                // stored values untouched.
                item.channelType?.let { channel.channelType = it }
                item.title?.let { channel.title = it }
                item.topic?.let { channel.topic = it }
                item.url?.let { channel.url = it }
                item.parentId?.let { channel.parentId = it }
                item.nsfw?.let { channel.nsfw = it }
                item.visibility?.let { channel.visibility = it }
                // snoozeTtl is converted to Long, dropping any fraction.
                item.snoozeTtl?.let { channel.deliveryOptionTimer = it.toLong() }
                item.deliveryOption?.let { channel.deliveryOption = it }
                item.createdAt?.let {
                    // createdAt only moves forward, and a newer createdAt also raises updatedAt
                    // when that is lower. Example: stored createdAt 100 and updatedAt 200 with a
                    // pushed 150 gives createdAt 150 and leaves updatedAt at 200.
                    if (it > channel.createdAt) {
                        channel.createdAt = it.toLong()
                    }
                    if (it > channel.updatedAt) {
                        channel.updatedAt = it.toLong()
                    }
                }
                item.recipientsCount?.let {
                    channel.recipientsCount = it
                }

                item.icon?.let {
                    // A different icon id clears both local file ids, so files kept for the old
                    // icon are no longer linked. A push with the same id keeps them.
                    if (it != channel.remoteFileId) {
                        channel.remoteFileId = it
                        channel.localFileId = null
                        channel.localThumbId = null
                    }
                }

                //save roles
                item.roles?.let { roles ->
                    ChannelRoleObject.deleteAll(db, channel.id)
                    // Stored roles are deleted first. Each pushed role is then looked up by name
                    // in this channel and either inserted with a fresh UUID or updated, and the
                    // full set is reloaded into channel.roles.
                    roles.forEach { role ->
                        var roleEntry = ChannelRoleObject.findBy(db, role.name, channel.id)
                        if (roleEntry == null) {
                            roleEntry = ChannelRoleObject(UUID.randomUUID().toString()).also {
                                it.name = role.name
                                it.changeType = role.changeRoleType
                                it.permissions = role.permissions
                                it.localChannelId = channel.id
                            }
                            roleEntry.insert(db)
                        } else {
                            roleEntry.changeType = role.changeRoleType
                            roleEntry.permissions = role.permissions
                            roleEntry.update(db)
                        }
                    }
                    channel.roles = ChannelRoleObject.findAllBy(db, localChannelId = channel.id)
                }

                // find and assign last message
                val lastMessageId = item.lastMessageId
                // Without a lastMessageId in the push, the newest stored message found by
                // findLastMessage for this channel and type is used. If none exists, both fields
                // stay as they were.
                if (lastMessageId == null) {
                    MessageObject.findLastMessage(db, channel.id, channel.channelType)?.let {
                        channel.lastMessage = it
                        channel.lastMessageId = it.messageId
                    }
                } else if (lastMessageId.toLong() > (channel.lastMessageId ?: 0L)) {
                    // A pushed lastMessageId replaces the stored one only when it is larger, and
                    // that message is then loaded by server channel id. Example: stored 100 and
                    // pushed "120" give 120, while pushed "90" is ignored.
                    channel.lastMessageId = lastMessageId.toLong()
                    channel.lastMessage = MessageObject.findByChannelId(db, item.id, lastMessageId.toLong())
                }

                // map pinn message
                item.pinnedMessageId?.let {
                    // A pinned id of 0 or below clears the pin. Example: "0" gives null and "57"
                    // gives 57.
                    channel.pinnedMessageId = if (it.toLong() > 0) it.toLong() else null
                }

                // Set when the current account's own recipient entry has exited status. It decides
                // below whether the whole channel is deleted.
                var isKickedFromChannel = false
                // The active state before this push. It is used below to send a Delete when the
                // channel turns inactive.
                val lastActive = channel.isActive

                // map members
                item.recipients?.let { recipients ->
                    val entries = channel.members.toMutableList()

                    // A full sync deletes every stored member of the channel and starts the list
                    // empty, so members missing from the push are dropped. Otherwise members not
                    // in the push are kept.
                    if (sync) {
                        ChannelMemberObject.delete(db, channel.id)
                        entries.clear()
                    }

                    // For each recipient, an existing member row is updated in place with the
                    // pushed status, role and block data; a missing status becomes 0 and a missing
                    // blockedAt 0L. A new row gets a fresh UUID and an account from getOwner, and
                    // is inserted at once.
                    recipients.forEach { rec ->
                        // find or create member entry
                        val member = ChannelMemberObject.findBy(db, rec.accountID, channel.id)?.apply {
                            status = rec.status ?: 0
                            role = rec.role
                            blockedAt = rec.blockedAt?.toLong() ?: 0L
                            blockedBy = rec.blockedBy
                            update(db)
                        } ?: ChannelMemberObject(UUID.randomUUID().toString()).also {
                            it.accountId = rec.accountID
                            it.account = getOwner(db, rec.accountID)
                            it.localChannelId = channel.id
                            it.role = rec.role
                            it.status = rec.status ?: 0
                            it.blockedAt = rec.blockedAt?.toLong() ?: 0L
                            it.blockedBy = rec.blockedBy
                            it.insert(db)
                        }
                        // roleObject is resolved by role name within this channel after the roles
                        // above were saved, so a role added in the same push can be found.
                        member.roleObject = ChannelRoleObject.findBy(db, rec.role, channel.id)

                        // check if account was deleted (status 2) or still member
                        if (rec.status == PublicChannel.RecipientStatus.exited) {
                            // When the exited recipient is the current account, the whole channel
                            // is removed after this loop instead of being updated.
                            if (rec.accountID == me.accountId) {
                                Log.d("TAG", "saveChannels: You kicked from group - ${channel.title}")
                                isKickedFromChannel = true
                            }
                            // The member row is deleted and also taken out of the in-memory list,
                            // so channel.members no longer shows it.
                            member.delete(db)
                            entries.indexOfFirst {
                                it.accountId == rec.accountID
                            }.apply {
                                if (this != -1) entries.removeAt(this)
                            }
                        } else {
                            // add new member or replace existing entry
                            entries.indexOfFirst {
                                it.accountId == rec.accountID
                            }.apply {
                                // A member is appended when not yet listed; otherwise it replaces
                                // the entry with the same accountId. No account is listed twice.
                                if (this == -1) entries.add(member)
                                else entries[this] = member
                            }
                        }

                        // update local data if it is dm channel
                        if (channel.isDirectMessage && rec.accountID != me.accountId) {
                            // update recipient properties
                            rec.lastDeliveredMsgId?.toLong()?.let { lastDeliveredMessageId ->
                                getChatKit(core).message.updateMessagesStatus(db, item.id, me.accountId, null, lastDeliveredMessageId, PublicMessage.MessageStatus.DELIVERED)

                                // save last delivered message id
                                if (lastDeliveredMessageId > (channel.lastDeliveredMessageId
                                                ?: 0)) channel.lastDeliveredMessageId = lastDeliveredMessageId
                            }
                            // In a DM, the other person's read position marks the current
                            // account's messages up to that id as SEEN. Only lastReadMessageId is
                            // guarded so it moves forward. Example: stored 40 and pushed "55" set
                            // 55, while "30" still runs the status update but keeps 40.
                            rec.lastReadMsgId?.toLong()?.let { lastReadMessageId ->
                                getChatKit(core).message.updateMessagesStatus(db, item.id, me.accountId, null, lastReadMessageId, PublicMessage.MessageStatus.SEEN)

                                // save lastRead message id
                                if (lastReadMessageId > (channel.lastReadMessageId ?: 0))
                                    channel.lastReadMessageId = lastReadMessageId

                                getChatKit(core).message.updateMessagesStatus(db, item.id, me.accountId, null, lastReadMessageId, PublicMessage.MessageStatus.SEEN)

                            }
                        }

                        // entry of the current account
                        if (rec.accountID == me.accountId) {
                            // update active state from own status
                            rec.status?.let {
                                // check if channel is direct message or saved messages
                                if (channel.isDmOrSaved) {
                                    // Only DM or saved channels take their active flag from the
                                    // current account's status. Statuses other than active and
                                    // inactive leave isActive as it was.
                                    when (it) {
                                        PublicChannel.RecipientStatus.active -> {
                                            channel.isActive = true
                                        }
                                        PublicChannel.RecipientStatus.inactive -> {
                                            channel.isActive = false
                                        }
                                    }
                                }
                            }

                            // delete all messages under first message id
                            rec.firstMessageID?.toLong()?.let { firstMessageId ->
                                MessageObject.deleteAll(db, item.id, firstMessageId)

                                // Messages below firstMessageId are deleted whenever it is
                                // present, but a cleared event is sent only when it moves past the
                                // stored value. Example: stored 0 and pushed "300" clear and emit
                                // messagesCleared; "300" pushed again emits nothing.
                                if (firstMessageId > channel.myFirstMessageId) {
                                    channel.channelCleared(firstMessageId)
                                    getChatKit(core).messagesCleared.accept(channel)
                                }

                                // Stored even when smaller than before, so a lower firstMessageID
                                // lowers myFirstMessageId.
                                channel.myFirstMessageId = firstMessageId
                            }

                            // save unread count
                            rec.unread?.let {
                                // Unread and mention counts are taken as given, not added to the
                                // stored values.
                                channel.unReadCount = it
                            }

                            // store mentions
                            rec.mentions?.let {
                                channel.mentionCount = it
                            }

                            // update current account status properties
                            rec.lastDeliveredMsgId?.toLong()?.let { lastDeliveredMessageId ->
                                getChatKit(core).message.updateMessagesStatus(db, item.id, rec.accountID, rec.accountID, lastDeliveredMessageId, PublicMessage.MessageStatus.DELIVERED)

                                // save last delivered message id
                                if (lastDeliveredMessageId > (channel.myLastDeliveredMessageId
                                                ?: 0)) channel.myLastDeliveredMessageId = lastDeliveredMessageId
                            }
                            // The current account's own read position marks its messages SEEN and
                            // raises myLastReadMessageId only forward. Delivered positions work
                            // the same way with myLastDeliveredMessageId.
                            rec.lastReadMsgId?.toLong()?.let { lastReadMessageId ->
                                getChatKit(core).message.updateMessagesStatus(db, item.id, rec.accountID, rec.accountID, lastReadMessageId, PublicMessage.MessageStatus.SEEN)

                                // save lastRead message id
                                if (lastReadMessageId > (channel.myLastReadMessageId
                                                ?: 0)) channel.myLastReadMessageId = lastReadMessageId
                            }

                        }
                    }

                    // The merged list replaces channel.members only when the push carried
                    // recipients.
                    channel.members = entries

                }

                // Holds the notifications for messages saved from this push. They are posted only
                // after the channel itself is stored and notified.
                var messages: List<NotifyObject<MessageObject>>? = null

                // save active call
                item.activeCall?.let {
                    // The active call is replaced only when present, so a push without one keeps
                    // the stored call.
                    channel.activeCall = it
                }

                item.messages?.let {
                    // saveMessages returns a pair whose second part is the list of message
                    // notifications; the notify flag is passed through to it.
                    messages = getChatKit(core).message.saveMessages(db, channel, it, notify).second
                }

                when {
                    // Kicked: all of the channel's messages and the channel row are deleted, and a
                    // Delete is sent even when notify is false.
                    isKickedFromChannel -> {
                        MessageObject.deleteAll(db, item.id)
                        channel.delete(db)
                        getChatKit(core).channelUpdates.accept(NotifyObject(NotifyType.Delete, channel))
                    }
                    isNew -> {
                        // A new channel is inserted. Create is sent only when the channel is
                        // active and notify is true.
                        channel.insert(db)
                        channel.takeIf { it.isActive && notify }?.let {
                            getChatKit(core).channelUpdates.accept(NotifyObject(NotifyType.Create, channel))
                        }
                    }
                    else -> {
                        // An existing channel is updated. If it is still active, Update is sent
                        // only when notify is true. If it has just turned inactive, Delete is sent
                        // regardless of notify. An already inactive channel sends nothing.
                        channel.update(db)
                        when {
                            channel.isActive -> {
                                if (notify) getChatKit(core).channelUpdates.accept(NotifyObject(NotifyType.Update, channel))
                            }
                            lastActive -> {
                                getChatKit(core).channelUpdates.accept(NotifyObject(NotifyType.Delete, channel))
                            }
                        }
                    }
                }

                items.add(channel)

                // notify about read messages
                if(channel.unReadCount == 0) {
                    // Called for every processed channel with no unread messages, including a
                    // kicked one.
                    getChatKit(core).delegate?.channelReadMessages(channel)
                }

                //Post messages
                messages?.let { saved ->
                    saved.forEach(getChatKit(core).messageUpdates::accept)

                    (getChatKit(core)).message.pushUnreadMessages()
                }
                // Unread totals are recalculated once per channel in the loop, whether or not
                // anything changed.
                getChatKit(core).message.calculateUnreadMessages()

            } catch (e: Exception) {
                Logger.log("saveChannels", e)
            }
        }

        return items
    }


    // endregion

    // region Direct messages

    internal val channelQueue: ArrayList<String> = arrayListOf()

    /**
     * SaveTempChannelTransaction receives the pushed channel, the emitter and this controller, and
     * decides what is emitted. It runs on io and delivers on the main thread.
     */
    public fun saveTempChannel (channel: PublicChannel
    ): Observable<ChannelObject> {

        return Observable.create<ChannelObject> {
            core.database.run(SaveTempChannelTransaction(channel, it, this))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Walks the channels returned by findNotCratedChannels and asks the server to create each one
     * not already in channelQueue. The id is queued before the request, so a second call made
     * while the request is pending skips it. setChannelId removes the id again when encoding or
     * sending fails.
     */
    internal fun createUncreatedDMs () {

        core.database.run {

            for (channel in ChannelObject.findNotCratedChannels(this)) {

                if (!channelQueue.contains(channel.id)) {

                    channelQueue.add(channel.id)
                    channel.ownerId?.let { accountId ->

                        core.chatKit.channel
                            .setChannelId(channel.id, accountId)
                    }
                }
            }
        }
    }

    /**
     * CreateDirectMessageBlock gets the account id, this controller and the emitter. The work runs
     * on io and results arrive on the main thread.
     */
    public fun createDirectMessage (accountId : String): Observable<ChannelObject>  = Observable.create<ChannelObject> {

        core.database.run(CreateDirectMessageBlock(accountId, this, it))
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * Suspends until CreateDMAsyncLambda, run on the database with the continuation, resumes it.
     * The result may be null.
     */
    public suspend fun createDMAsync(accountId: String): ChannelObject? {

        return suspendCancellableCoroutine { cont ->

            core.database.run(CreateDMAsyncLambda(accountId, this, cont))
        }
    }

    /**
     * Phone-number variant: CreateDmAction gets the country code and the number in that order,
     * plus this controller and the continuation.
     */
    public suspend fun createDMAsync(phoneNumber : String, countryCode : String) : ChannelObject? {

        return suspendCancellableCoroutine { cont ->

            core.database.run(CreateDmAction(countryCode, phoneNumber,this, cont))
        }
    }


    /**
     * Returns the stored account, or inserts a bare AccountObject built from the id alone and asks
     * for its profile. The profile request goes through NCPCore.instance rather than core, and the
     * returned object is the bare one.
     */
    internal fun getOwner(database: SQLiteDatabase, accountId: String): AccountObject {

        var account = AccountObject.findBy(database, accountId)
        if (account == null) {

            account = AccountObject(accountId)
            account.insert(database)

            NCPCore.instance.account.requestGetProfile(arrayOf(accountId))
        }

        return account
    }

    /**
     * Creates DM channel with recipient by phone number.
     */
    fun createDirectMessage (phoneNumber : String, countryCode : String) : Observable<ChannelObject> {

        // Phone-number DM: no account ids, title, topic, parent or icon, nsfw true and "private"
        // visibility. The emitted value is whatever createChannel saves.
        return createChannel("DM", emptyArray(), phoneNumber, countryCode, null, null, null, null, true, "private")
    }

    /**
     * Requests the DM channel with [accountId] for the locally stored channel [localId].
     */
    private fun setChannelId(localId: String, accountId: String) {

        // Params in order: no country code, phone, title, topic, parent or icon; then type "DM",
        // nsfw true, the single recipient accountId and "private" visibility.
        val req = CreateChannel(CreateChannel.Params(null, null, null, null, null, null, "DM", true, arrayOf(accountId), "private"))
        val network = core.network
        val type = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        // Set when encoding or sending fails. It is handled after the try so the channelQueue
        // entry can be released.
        var exception: Exception? = null


        when (type) {

            NetworkController.RequestType.SOCKET -> {
                try {

                    val request = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params
                    )

                    val adapter = network.core.json.adapter<RequestModel<*>>(CreateChannelRequestToken2().type)
                    val json = adapter.toJson(request)

                    val timer = Timer()
                    // After 30 000 ms SetChannelIdTimerTask runs with the request, timer, network,
                    // this controller and localId.
                    timer.schedule(
                        SetChannelIdTimerTask(
                            req,
                            timer,
                            network,
                            this,
                            localId
                        ),
                        1000 * timeOut
                    )

                    // CreateChannelDecodeAction gets localId along with the request, the network
                    // and this controller, tying the reply to the stored channel it was asked for.
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*json.toByteArray(Charsets.UTF_8)),
                        false,
                        timer,
                        CreateChannelDecodeAction(
                            req,
                            network,
                            this,
                            localId
                        )
                    )

                    network.requests[req.id] = webSocketRequest

                    // Sent now only when SYNCED or CONNECTED. Otherwise it waits in
                    // network.requests with sent false.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {

                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest

                        Logger.log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                    } else {
                        network.requests[req.id] = webSocketRequest
                    }
                } catch (ex: Exception) {

                    Logger.log(
                        network.TAG,
                        ex.message ?: ex.toString(),
                        req.method,
                        true
                    )

                    exception = ex
                }

                // On failure the model carries only requestEncodeError, so the error block runs.
                // localId leaves channelQueue, which lets a later createUncreatedDMs call try it
                // again.
                if (exception != null) {

                    val response = ResponseModel<CreateChannel.Response>(req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError)

                    response.result?.let {

                        this.channelQueue.remove(localId)
                        core.database.run(SetChannelIdSaveAction(localId, this, it))
                    }

                    response.error?.let {

                        this.channelQueue.remove(localId)
                        Logger.log(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {

                try {
                    req.id = UUID.randomUUID().toString()

                    val reqModel = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params
                    )

                    val json = network.core.json.adapter<RequestModel<*>>(CreateChannelRequestToken().type)
                        .toJson(reqModel)

                    Logger.log(network.TAG, "request: $json", false)

                    val headers = if (NetworkController.RequestType.HTTP_DEFAULT == type) {

                        network.defaultConfig.getHeaders(false, true)
                    } else {

                        network.accountConfig.getHeaders(type == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                    }

                    val url = if (NetworkController.RequestType.HTTP_DEFAULT == type) {

                        network.defaultConfig.httpUrl
                    } else {

                        network.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                        .url(url)
                        .build()

                    network.apiClient.newCall(request).enqueue(
                        SetChannelIdCallback(
                            network,
                            req,
                            this,
                            localId
                        )
                    )
                } catch (ex: Exception) {

                    Logger.log("${network.TAG}:encode", ex, true)
                    val response = ResponseModel<CreateChannel.Response>(req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )

                    response.result?.let {

                        this.channelQueue.remove(localId)
                        core.database.run(
                            SetChannelIdSaveAction(
                                localId,
                                this,
                                it
                            )
                        )
                    }

                    response.error?.let {

                        this.channelQueue.remove(localId)
                        Logger.log(it)
                    }
                }
            }

            else -> {}
        }
    }
    // endregion

    // region Create and update
    // Wraps channel socket requests as cold Observables. Each subscription sends its own request on
    // the io scheduler, and values and errors arrive on the Android main thread.

    /**
     * Creates a channel with the defined options
     * @param channelType: Channel type
     * @param recipients: Recipients, user Ids, emails or phone numbers
     * @param phoneNumber: Phone number (optional)
     * @param countryCode: Country code, used with phone number recipients (optional)
     * @param title: Title (optional)
     * @param topic: Topic (optional)
     * @param parentId: Parent ID (optional)
     * @param icon: Icon (optional), content id
     * @param nsfw: NSFW flag
     * @param visibility: Channel visibility
     */
    public fun createChannel(channelType: String,
                             recipients: Array<String>,
                             phoneNumber: String?,
                             countryCode: String?,
                             title: String?,
                             topic: String?,
                             parentId: String?,
                             icon: String?,
                             nsfw: Boolean,
                             visibility: String): Observable<ChannelObject> {
        // Params are passed by position: country code and phone first, then title, topic, parent,
        // icon, type, nsfw, recipients and visibility.
        val req = CreateChannel(CreateChannel.Params(countryCode,
            phoneNumber,
            title,
            topic,
            parentId,
            icon,
            channelType,
            nsfw,
            recipients,
            visibility
        ))
        // The CreateChannel request is built once, when createChannel is called, and is sent again
        // each time the Observable is subscribed.
        return Observable.create { emitter ->

            // Execute request over the socket
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    // Persist the created channel and emit it. The value emitted is the saved channel,
                    // not the raw response channel. Emission waits until the database step has
                    // run, and nothing is saved or emitted when result is null.
                    core.database.run(CreateChannelSaver(this, resp, emitter))
                }
                // Uses onError rather than tryOnError. If the subscriber has already been
                // disposed, RxJava routes the error to its global error handler.
                response.error?.let { err ->
                    Logger.log(err)
                    emitter.onError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Update channel information
     * @param channelId: Channel ID
     * @param visibility: Channel visibility type
     * @param isActive: Channel status active, false = inactive
     * @param deliveryOption: Set channel delivery option of user
     * @param snoozeTtl: Snooze duration
     * @param lastDelivered: MessageId last framed
     * @param lastSeen: MessageId last viewed
     * @param pinnedId: MessageId pinned
     * @param unPinnedId: MessageId removed from pinned
     * @param title: Channel title
     * @param icon: Channel ImageId
     * @param description: Channel description
     * @param rolesAdd: Add channel user role
     * @param rolesRemove: Remove channel roles by Id
     * @param rolesUpdate: Update channel roles
     * @param recipientsAdd: Add channel recipients
     * @param recipientsRemove: Remove recipients by ids
     * @param addToBlacklist: Whether `recipientsRemove` users should be added to blacklist (blocked)
     * @param recipientsChangeRole: Update user roles
     * @param recipientsBlacklisted: Blacklist user ids (blocked)
     * @param recipientsWhitelisted: Whitelist user ids (unblocked)
     * @param url: Custom url address link
     */
    public fun requestChannelUpdate(channelId: String,
                                    visibility: String? = null,
                                    isActive: Boolean? = null,
                                    deliveryOption: Int? = null,
                                    snoozeTtl: Double? = null,
                                    lastDelivered: String? = null,
                                    lastSeen: String? = null,
                                    pinnedId: String? = null,
                                    unPinnedId: String? = null,
                                    title: String? = null,
                                    icon: String? = null,
                                    description: String? = null,
                                    rolesAdd: Array<PublicChannel.Role>? = null,
                                    rolesRemove: Array<String>? = null,
                                    rolesUpdate: Array<PublicChannel.Role>? = null,
                                    recipientsAdd: Array<PublicChannel.Recipients>? = null,
                                    recipientsRemove: Array<String>? = null,
                                    addToBlacklist: Boolean? = null,
                                    recipientsChangeRole: Array<PublicChannel.Recipients>? = null,
                                    recipientsBlacklisted: Array<String>? = null,
                                    recipientsWhitelisted: Array<String>? = null,
                                    url: String? = null): Observable<ChannelUpdate.Response> {
        // The request is built inside create, so each subscription builds and sends its own
        // ChannelUpdate with the same arguments. Arguments left null go into Params as null.
        return Observable.create { emitter ->

            // Create request
            val request = ChannelUpdate(ChannelUpdate.Params(
                id = channelId,
                visibility = visibility,
                isActive = isActive,
                deliveryOption = deliveryOption,
                snoozeTtl = snoozeTtl,
                lastDelivered = lastDelivered,
                lastSeen = lastSeen,
                pinnedId = pinnedId,
                unPinnedId = unPinnedId,
                title = title,
                icon = icon,
                description = description,
                rolesAdd = rolesAdd,
                rolesRemove = rolesRemove,
                rolesUpdate = rolesUpdate,
                recipientsAdd = recipientsAdd,
                recipientsRemove = recipientsRemove,
                addToBlacklist = addToBlacklist,
                recipientsChangeRole = recipientsChangeRole,
                recipientsBlacklisted = recipientsBlacklisted,
                recipientsWhitelisted = recipientsWhitelisted,
                url = url
            ))

            // Perform request
            core.network.request(request) { response ->
                response.result?.let { resp ->
                    try {
                        // The requested changes are written to the stored channel, then the
                        // response is emitted and the stream completes.
                        core.database.run(ChannelUpdateInvoker(
                            channelId, emitter, resp, deliveryOption, snoozeTtl,
                            lastDelivered, lastSeen, title, description, icon,
                            visibility, isActive, pinnedId, unPinnedId, rolesAdd,
                            rolesRemove, rolesUpdate, recipientsAdd, recipientsRemove,
                            recipientsChangeRole, recipientsBlacklisted,
                            recipientsWhitelisted, url, this, addToBlacklist))
                    } catch (ex: Exception) {
                        // A database failure while applying the update is reported through onError
                        // and logged.
                        emitter.onError(ex)
                        Logger.log("requestChannelUpdate", ex)
                    }
                }
                // On error, a non-null lastSeen is still written locally through
                // ChannelUpdateDatabaseAction before the error is emitted. None of the other
                // requested changes are applied.
                response.error?.let { err ->
                    if (lastSeen != null) {
                        core.database.run(ChannelUpdateDatabaseAction(channelId, lastSeen, this))
                    }
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
    // endregion

    // region Read state, pin and draft

	fun readAllMessages(channelId: String) {
		// Does nothing when no account is current. Otherwise ReadAllMessagesHandler runs on the
		// database from the chat kit scope, and the call returns at once.
		if (core.currentAccount != null) {
			core.chatKit.scope.launch {
				core.database.run(ReadAllMessagesHandler(channelId, this@ChannelController))
			}
		}
	}

	// -- Channel Pin

	fun requestPinChannel(localChannelId: String, isPinned: Boolean) {
		// Returns at once. PinChannelHandler gets the local id, the pinned flag and this
		// controller.
		core.chatKit.scope.launch {
			core.database.run(PinChannelHandler(localChannelId, isPinned, this@ChannelController))
		}
	}

	fun requestUnreadChannel(channelId: String) = Observable.create<Unit> {
		core.database.run {
			// A read channel is marked unread with one unread message.
			ChannelObject.findByChannelId(this, channelId)?.let { channel ->
				if (channel.unReadCount == 0) channel.unReadCount = 1
				// The channel is saved and an Update sent even when it already had unread
				// messages, and unread totals are then recalculated.
				channel.update(this)
				core.chatKit.channelUpdates.accept(NotifyObject(NotifyType.Update, channel))
				core.chatKit.message.calculateUnreadMessages()
				it.onNext(Unit)
				it.onComplete()
			} ?: it.onError(ChannelControllerError.ChannelNotFound.error)
		}
	}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

	/**
	 * Runs saveChannelStateRun on the chat kit scope. Either draft or lastVisibleMessageId may be
	 * null.
	 */
	fun saveChannelState(localChannelId: String, lastVisibleMessageId: Long?, draft: String?) {
		core.chatKit.scope.launch {
			saveChannelStateRun(draft, lastVisibleMessageId, this@ChannelController, localChannelId)
		}
	}

    // endregion

    // region Channel action and get
    // Builds channel requests and dispatches them either over the socket, tracked in network.requests
    // with a timeout, or as an HTTP POST.

    //##########################################################################
    //                          Request Messages
    //##########################################################################
    fun requestChannelAction (channelId: String, action: PublicMessage.MessageAction) {
        // Sends action.name, the enum constant's name, with the channel id. The caller gets
        // nothing back; the reply and the timeout go to ChannelActionResponseHandler and
        // ChannelActionTimeoutTask.
        val request = ChannelAction(ChannelAction.Params(channelId, action.name))
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    request.id = UUID.randomUUID().toString()

                    val body =
                        core.network.core!!.json.adapter<RequestModel<ChannelAction.Params>>(
                            ChannelActionParamsType().type
                        ).toJson(
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        )
                    Logger.log(core.network.TAG, "request: $body", false)

                    val headers = if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                        core.network.defaultConfig!!.getHeaders(false, true) to core.network.defaultConfig!!.httpUrl
                    } else {
                        core.network.accountConfig!!.getHeaders(
                            requestType == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            core.network.defaultConfig!!.apiKey
                        ) to core.network.accountConfig!!.httpUrl
                    }

                    core.network.apiClient!!.newCall(Request.Builder().headers(headers.first).post(
                        RequestBody.create("UTF-8".toMediaTypeOrNull(), body)).url(headers.second).build()).enqueue(ChannelActionCallback(core.network, request))
                } catch (e: Exception) {
                    Logger.log("${core.network.TAG}:encode", e, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp = ResponseModel<ChannelAction.Response>(request.method, request.id, request.version, null, responseError)
                    resp.error?.let { Logger.log(it) }

                }
            }
            NetworkController.RequestType.SOCKET -> {
                val network = core.network
                try {
                    val body = network.core!!.json.adapter<RequestModel<*>>(
                        ChannelActionParamsType2().type
                    ).toJson(RequestModel(request.id, request.version, request.method, request.params))
                    val timer = Timer()
                    // fails the request when no reply arrives in time
                    timer.schedule(ChannelActionTimeoutTask(request, timer, network), (timeOut * 1000))
                    // Carries the encoded bytes, sent false, the timer and the response handler.
                    // It is stored before sending so the reply can find it by request.id.
                    val requestModel = NetworkController.WebSocketRequest(request.id, ByteString.of(*body.toByteArray()), false,timer, ChannelActionResponseHandler(request, network))
                    // set the request
                    network.requests[request.id] = requestModel
                    // Sent only when SYNCED or CONNECTED. Otherwise it waits in network.requests
                    // with sent false until answered or timed out.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket!!.sendRequest(requestModel.byteString)
                        requestModel.sent = true
                        network.requests[request.id] = requestModel // update model
                        Logger.log(network.TAG, "sendRequest: $body", false, Logger.LogType.Debug)
                    } else {
                        network.requests[request.id] = requestModel // update model
                    }
                } catch (e: Exception) {
                    // An encode or send failure is only logged; nothing reaches the caller.
                    Logger.log(network.TAG, e.message ?: e.toString(), request.method, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp =ResponseModel<ChannelAction.Response>(request.method, request.id, request.version, null, responseError)
                    resp.error?.let { Logger.log(it) }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Fire-and-forget fetch of one channel by server id; saveChannels calls it for a new channel
     * pushed without a type. GetChannelResponseHandler and GetChannelTimeoutTask receive this
     * controller, and the caller gets no result.
     */
    fun requestGetChannel (channelId: String) {
        val request = GetChannel(GetChannel.Params(arrayOf(channelId)))
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    request.id = UUID.randomUUID().toString()

                    val body =
                        core.network.core!!.json.adapter<RequestModel<GetChannel.Params>>(
                            GetChannelRequestType().type
                        ).toJson(
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        )
                    Logger.log(core.network.TAG, "request: $body", false)

                    val headers = if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                        core.network.defaultConfig!!.getHeaders(false, true) to core.network.defaultConfig!!.httpUrl
                    } else {
                        core.network.accountConfig!!.getHeaders(
                            requestType == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            core.network.defaultConfig!!.apiKey
                        ) to core.network.accountConfig!!.httpUrl
                    }

                    core.network.apiClient!!.newCall(Request.Builder().headers(headers.first).post(
                        RequestBody.create("UTF-8".toMediaTypeOrNull(), body)).url(headers.second).build()).enqueue(GetChannelCallback(core.network, request, this))
                } catch (e: Exception) {
                    Logger.log("${core.network.TAG}:encode", e, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp = ResponseModel<GetChannel.Response>(request.method, request.id, request.version, null, responseError)
                    resp.result?.let { core.database.run(SaveChannelsTransaction(this, it)) }
                    resp.error?.let { Logger.log(it) }

                }
            }
            NetworkController.RequestType.SOCKET -> {
                val network = core.network
                try {
                    val body = network.core!!.json.adapter<RequestModel<*>>(
                        GetChannelRequestTypeToken().type
                    ).toJson(RequestModel(request.id, request.version, request.method, request.params))
                    val timer = Timer()
                    // fails the request when no reply arrives in time
                    timer.schedule(GetChannelTimeoutTask(request, timer, network, this), (timeOut * 1000))
                    // The reply is handed to GetChannelResponseHandler with the request, the
                    // network and this controller.
                    val requestModel = NetworkController.WebSocketRequest(request.id, ByteString.of(*body.toByteArray()), false,timer, GetChannelResponseHandler(request, network, this))
                    // set the request
                    network.requests[request.id] = requestModel
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket!!.sendRequest(requestModel.byteString)
                        requestModel.sent = true
                        network.requests[request.id] = requestModel // update model
                        Logger.log(network.TAG, "sendRequest: $body", false, Logger.LogType.Debug)
                    } else {
                        network.requests[request.id] = requestModel // update model
                    }
                } catch (e: Exception) {
                    // A failure to encode or send is logged, and the caller is not told.
                    Logger.log(network.TAG, e.message ?: e.toString(), request.method, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp = ResponseModel<GetChannel.Response>(request.method, request.id, request.version, null, responseError)
                    resp.result?.let { core.database.run(SaveChannelsTransaction(this, it)) }
                    resp.error?.let { Logger.log(it) }

                }
            }
            else -> {
            }
        }
    }
    // endregion

    // region Channels and recipients
    // Issues channel lookups and recipient lists over NetworkController; each Observable subscribes on
    // the io scheduler and delivers on the Android main thread.
	fun requestGetChannels(channelIds: Array<String>): Observable<Array<PublicChannel>> {
		// Each subscription sends one GetChannel request for all the ids. An empty id array emits
		// an empty array and completes without any request.
		return Observable.create<Array<PublicChannel>> { emitter ->
			if (channelIds.isEmpty()) {
				emitter.onNext(arrayOf())
				emitter.onComplete()
				return@create
			}
			val req: EndpointRequestType<GetChannel.Params, GetChannel.Response> = GetChannel(
				GetChannel.Params(channelIds)
			)
			val network = core.network

			// The anonymous TypeToken captures RequestModel<GetChannel.Params> as a full generic
			// Type for the JSON adapter.
			val reqType: Type = object : TypeToken<RequestModel<GetChannel.Params>>() {}.type

			val requestType = NetworkController.RequestType.SOCKET
			val timeOut = 30L
			when (requestType) {
				NetworkController.RequestType.HTTP,
				NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
					try {
						req.id = UUID.randomUUID().toString()
						// encode request
						val encoded = network.core.json.adapter<RequestModel<GetChannel.Params>>(reqType)
							.toJson(
								RequestModel(
									req.id,
									req.version,
									req.method,
									req.params
								)
							)
						Logger.log(network.TAG, "request: $encoded", false)


						val headers: Headers
						val url: String
						if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
							headers = network.defaultConfig.getHeaders(false, true)
							url = network.defaultConfig.httpUrl
						} else {
							headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
							url = network.accountConfig.httpUrl
						}

						// call endpoint
						val call = network.apiClient.newCall(
							Request.Builder()
								.headers(headers)
								.post(encoded.toRequestBody("UTF-8".toMediaTypeOrNull()))
								.url(url)
								.build()
						)
						call.enqueue(object : Callback {
							override fun onFailure(call: Call, e: IOException) {
								Logger.log(network.TAG + ":responseFail", e)
								val error = EndpointError.serverError
								// set error
								val result = ResponseModel<GetChannel.Response>(
									req.method,
									req.id,
									req.version,
									null,
									error
								)
								if (result.result != null) {
									emitter.onNext((result.result as GetChannel.Response).channels)
									emitter.onComplete()
								}
								if (result.error != null) {
									Logger.log(result.error!!)
								}
							}

							override fun onResponse(call: Call, response: Response) {
								try {
									val body = response.body!!.string()
									val typ: Type = object : TypeToken<ResponseModel<GetChannel.Response?>?>() {}.type
									val result = network.core.json
										.adapter<ResponseModel<GetChannel.Response>>(typ).fromJson(body)

									if (result?.result != null) {
										emitter.onNext((result.result as GetChannel.Response).channels)
										emitter.onComplete()
									}
									if (result?.error != null) {
										Logger.log(result.error!!)
									}
								} catch (ex: Exception) {
									Logger.log(network.TAG + ":decode", ex)
									val error = EndpointError.decodeResponseError
									// set error
									val result = ResponseModel<GetChannel.Response>(
										req.method,
										req.id,
										req.version,
										null,
										error
									)
									if (result.result != null) {
										emitter.onNext((result.result as GetChannel.Response).channels)
										emitter.onComplete()
									}
									if (result.error != null) {
										Logger.log(result.error!!)
									}
								}
							}
						})
					} catch (ex: Exception) {
						Logger.log(network.TAG + ":encode", ex, true)
						val error = EndpointError.requestEncodeError
						// set error
						val result = ResponseModel<GetChannel.Response>(
							req.method,
							req.id,
							req.version,
							null,
							error
						)
						if (result.result != null) {
							emitter.onNext((result.result as GetChannel.Response).channels)
							emitter.onComplete()
						}
						if (result.error != null) {
							Logger.log(result.error!!)
						}
					}
				}
				NetworkController.RequestType.SOCKET -> {
					try {
						val encoded = network.core.json.adapter<RequestModel<GetChannel.Params>>(reqType)
							.toJson(
								RequestModel(
									req.id,
									req.version,
									req.method,
									req.params
								)
							)
						val timer = Timer()
						// On timeout the request is dropped from network.requests and the timer
						// cancelled. requestTimeoutError is then logged and passed to tryOnError,
						// which does nothing if the subscriber has gone.
						timer.schedule(object : TimerTask() {
							override fun run() {
								network.requests.remove(req.id)
								timer.cancel()

								val error = EndpointError.requestTimeoutError
								// set error
								val result = ResponseModel<GetChannel.Response>(
									req.method,
									req.id,
									req.version,
									null,
									error
								)
								if (result.result != null) {
									emitter.onNext((result.result as GetChannel.Response).channels)
									emitter.onComplete()
								}
								if (result.error != null) {
									Logger.log(result.error!!)
									emitter.tryOnError(result.error!!)
								}
							}
						}, timeOut * 1000)
						// The response lambda decodes the reply as
						// ResponseModel<GetChannel.Response>. A result emits its channels and
						// completes; an error is logged and emitted.
						val wsRequest = NetworkController.WebSocketRequest(
							req.id,
							encoded.toByteArray().toByteString(),
							sent = false,
							timeOut = timer
						) { data: String ->


							try {
								val typ: Type = object : TypeToken<ResponseModel<GetChannel.Response?>?>() {}.type
								val result = network.core.json
									.adapter<ResponseModel<GetChannel.Response>>(typ)
									.fromJson(data)

								// If a reply holds both a result and an error, the channels are
								// emitted first. The later tryOnError is then dropped because the
								// stream has already completed.
								if (result?.result != null) {
									emitter.onNext((result.result as GetChannel.Response).channels)
									emitter.onComplete()
								}
								if (result?.error != null) {
									Logger.log(result.error!!)
									emitter.tryOnError(result.error!!)
								}
							} catch (ex: Exception) {
								// A reply that fails to decode becomes decodeResponseError and
								// fails the stream.
								Logger.log(network.TAG + ":decode", ex, true)
								val error = EndpointError.decodeResponseError
								// set error
								val result = ResponseModel<GetChannel.Response>(
									req.method,
									req.id,
									req.version,
									null,
									error
								)
								if (result.result != null) {
									emitter.onNext((result.result as GetChannel.Response).channels)
									emitter.onComplete()
								}
								if (result.error != null) {
									Logger.log(result.error!!)
									emitter.tryOnError(result.error!!)
								}
							}
						}
						network.requests[req.id] = wsRequest
						// Not connected: the request stays stored unsent, and the stream waits for
						// a reply or the 30-second timeout.
						if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
							network.requests[req.id] = wsRequest
							return@create
						}
						network.socket.sendRequest(wsRequest.byteString)
						wsRequest.sent = true
						network.requests[req.id] = wsRequest
						Logger.log(
							network.TAG,
							"sendRequest: $encoded",
							false,
							Logger.LogType.Debug
						)
					} catch (ex: Exception) {
						Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
						val error = EndpointError.requestEncodeError
						// set error
						val result = ResponseModel<GetChannel.Response>(
							req.method,
							req.id,
							req.version,
							null,
							error
						)
						if (result.result != null) {
							emitter.onNext((result.result as GetChannel.Response).channels)
							emitter.onComplete()
						}
						if (result.error != null) {
							Logger.log(result.error!!)
							emitter.tryOnError(result.error!!)
						}
					}
				}

			}
		}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
	}


	/**
	 * Cold Observable: requestGetRecipientsEmit does the work on the io scheduler, and the member
	 * list arrives on the main thread.
	 */
	fun requestGetRecipients(channelId : String, offset : Int): Observable<List<ChannelMemberObject>> {
		return Observable.create<List<ChannelMemberObject>> { emitter ->
            requestGetRecipientsEmit(channelId, offset, this, emitter)
		}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
	}


	/**
	 * Both the HTTP and socket paths end in the same two steps: collect the recipients' account
	 * IDs, then load those accounts and pair them in RecipientMembersConsumer.
	 */
	private fun requestGetRecipientsEmit(
        channelId: String,
        offset: Int,
        controller: ChannelController,
        emitter: ObservableEmitter<List<ChannelMemberObject>>
    ) {
		// GetRecipientsOfChannel is paged by offset, so each call fetches the page that starts
		// there.
		val req: EndpointRequestType<GetRecipientsOfChannel.Params, GetRecipientsOfChannel.Response> = GetRecipientsOfChannel(
			GetRecipientsOfChannel.Params(channelId, offset)
		)
		val network = controller.core.network
		val reqType: Type = object : TypeToken<RequestModel<GetRecipientsOfChannel.Params>>() {}.type

		val requestType = NetworkController.RequestType.SOCKET
		val timeOut = 30L
		when (requestType) {
			NetworkController.RequestType.HTTP,
			NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
				try {
					req.id = UUID.randomUUID().toString()
					// encode request
					val encoded = network.core.json.adapter<RequestModel<GetRecipientsOfChannel.Params>>(reqType)
						.toJson(
							RequestModel(
								req.id,
								req.version,
								req.method,
								req.params
							)
						)
					Logger.log(network.TAG, "request: $encoded", false)

					val headers: Headers
					val url: String
					if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
						headers = network.defaultConfig.getHeaders(false, true)
						url = network.defaultConfig.httpUrl
					} else {
						headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
						url = network.accountConfig.httpUrl
					}
					// call endpoint
					val call = network.apiClient.newCall(
						Request.Builder()
							.headers(headers)
							.post(encoded.toRequestBody("UTF-8".toMediaTypeOrNull()))
							.url(url)
							.build()
					)
					call.enqueue(object : Callback {
						override fun onFailure(call: Call, e: IOException) {
							Logger.log(network.TAG + ":responseFail", e)
							val error = EndpointError.serverError
							// set error
							val result = ResponseModel<GetRecipientsOfChannel.Response>(
								req.method,
								req.id,
								req.version,
								null,
								error
							)
							if (result.result != null) {
								val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
							}
							if (result.error != null) {
								Logger.log(result.error!!)
                                emitter.tryOnError(result.error!!)
							}
						}

						override fun onResponse(call: Call, response: Response) {
							try {
								val body = response.body!!.string()
								val typ: Type = object : TypeToken<ResponseModel<GetRecipientsOfChannel.Response?>?>() {}.type
								val result = network.core.json
									.adapter<ResponseModel<GetRecipientsOfChannel.Response>>(typ).fromJson(body)

								if (result?.result != null) {
									val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                    getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
                                }
								if (result?.error != null) {
									Logger.log(result.error!!)
                                    emitter.tryOnError(result.error!!)
								}
							} catch (ex: Exception) {
								Logger.log(network.TAG + ":decode", ex)
								val error = EndpointError.decodeResponseError
								// set error
								val result = ResponseModel<GetRecipientsOfChannel.Response>(
									req.method,
									req.id,
									req.version,
									null,
									error
								)
								if (result.result != null) {
									val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                    getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
								}
								if (result.error != null) {
									Logger.log(result.error!!)
                                    emitter.tryOnError(result.error!!)
								}
							}
						}
					})
				} catch (ex: Exception) {
					Logger.log(network.TAG + ":encode", ex, true)
					val error = EndpointError.requestEncodeError
					// set error
					val result = ResponseModel<GetRecipientsOfChannel.Response>(
						req.method,
						req.id,
						req.version,
						null,
						error
					)
					if (result.result != null) {
						val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                        getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
					}
					if (result.error != null) {
						Logger.log(result.error!!)
                        emitter.tryOnError(result.error!!)
					}
				}
			}
			NetworkController.RequestType.SOCKET -> {
				try {
					val encoded = network.core.json.adapter<RequestModel<GetRecipientsOfChannel.Params>>(reqType)
						.toJson(
							RequestModel(
								req.id,
								req.version,
								req.method,
								req.params
							)
						)
					val timer = Timer()
					// On timeout the request is removed, the timer cancelled, and
					// requestTimeoutError logged and sent to the emitter.
					timer.schedule(object : TimerTask() {
						override fun run() {
							network.requests.remove(req.id)
							timer.cancel()

							val error = EndpointError.requestTimeoutError
							// set error
							val result = ResponseModel<GetRecipientsOfChannel.Response>(
								req.method,
								req.id,
								req.version,
								null,
								error
							)
							if (result.result != null) {
								val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
							}

							if (result.error != null) {
								Logger.log(result.error!!)
                                emitter.tryOnError(result.error!!)
							}
						}
					}, timeOut * 1000)
					val wsRequest = NetworkController.WebSocketRequest(
						req.id,
						encoded.toByteArray().toByteString(),
						sent = false,
						timeOut = timer
					) { data: String ->


						try {
							val typ: Type = object : TypeToken<ResponseModel<GetRecipientsOfChannel.Response?>?>() {}.type
							val result = network.core.json
								.adapter<ResponseModel<GetRecipientsOfChannel.Response>>(typ)
								.fromJson(data)

							if (result?.result != null) {
								// The page's recipients are reduced to account ids and those
								// accounts are loaded. RecipientMembersConsumer pairs them with
								// the response to emit the members. Here a failure to load the
								// accounts fails the stream through the second consumer.
								val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter), { emitter.tryOnError(it) })
							}
							if (result?.error != null) {
								Logger.log(result.error!!)
                                emitter.tryOnError(result.error!!)
							}
						} catch (ex: Exception) {
							Logger.log(network.TAG + ":decode", ex, true)
							val error = EndpointError.decodeResponseError
							// set error
							val result = ResponseModel<GetRecipientsOfChannel.Response>(
								req.method,
								req.id,
								req.version,
								null,
								error
							)
							if (result.result != null) {
								val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
							}
							if (result.error != null) {
								Logger.log(result.error!!)
                                emitter.tryOnError(result.error!!)
							}
						}
					}
					network.requests[req.id] = wsRequest
					// Not connected: the request is stored unsent and waits for a reply or the
					// timeout. return@requestGetRecipientsEmit leaves the whole function, not just
					// the when.
					if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
						network.requests[req.id] = wsRequest
						return@requestGetRecipientsEmit
					}
					network.socket.sendRequest(wsRequest.byteString)
					wsRequest.sent = true
					network.requests[req.id] = wsRequest
					Logger.log(
						network.TAG,
						"sendRequest: $encoded",
						false,
						Logger.LogType.Debug
					)
				} catch (ex: Exception) {
					Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
					val error = EndpointError.requestEncodeError
					// set error
					val result = ResponseModel<GetRecipientsOfChannel.Response>(
						req.method,
						req.id,
						req.version,
						null,
						error
					)
					if (result.result != null) {
						val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                        getAccount(controller.core).getAccounts(rec).subscribe(RecipientMembersConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
					}
					if (result.error != null) {
						Logger.log(result.error!!)
                        emitter.tryOnError(result.error!!)
					}
				}
			}
		}
	}
    // endregion

    // region Join and leave

    fun requestJoinChannel(channelId: String): Observable<
            JoinRecipientToChannel.Response
            > {
        // Joins the channel over the socket with a 30-second timeout. On success
        // JoinChannelTransaction gets the channelId, the emitter, the response and this
        // controller.
        return Observable.create<
                JoinRecipientToChannel.Response
                > { emitter: ObservableEmitter<
                JoinRecipientToChannel.Response
                > ->
            val req = JoinRecipientToChannel(
                params = JoinRecipientToChannel.Params(
                    id = channelId
                )
            )

            core.network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { response ->
                response.result?.let { resp ->
                    // The current account is added to the stored channel's members, then the
                    // response is emitted, so subscribers see the merged channel.
                    core.database.run(JoinChannelTransaction(channelId, emitter, resp, this))
                }

                // Uses tryOnError, so an error arriving after disposal is dropped instead of
                // reaching the global handler.
                response.error?.let { err ->
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Leaves the channel over the socket with a 30-second timeout. The local removal runs when the
     * leave counts as done; otherwise the stream fails.
     */
    fun requestLeaveChannel(channelId: String): Observable<
            Boolean
            > {
        return Observable.create<
                Boolean
                > { emitter: ObservableEmitter<
                Boolean
                > ->

            val req = LeaveRecipientFromChannel(
                params = LeaveRecipientFromChannel.Params(
                    id = channelId
                )
            )

            core.network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { response ->
                var deleted = false

                response.result?.let {
                    deleted = true
                }

                // Any error other than a timeout still counts as having left the channel
                response.error?.let {
                    // The check compares ids, so any EndpointError sharing requestTimeOutError's
                    // id keeps the channel stored.
                    deleted = it.id != EndpointError.requestTimeOutError.id
                }

                if (deleted) {
                    // The channel and its messages are removed locally; subscribers are notified
                    // once the rows are gone.
                    core.database.run(LeaveChannelTransaction(channelId, emitter, this))
                } else {
                    // The stream fails with a Throwable built from the error, and the channel
                    // stays in the local store.
                    emitter.onError(Throwable(response.error))
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Removes channels locally and asks the server to leave those it knows. It returns at once
     * while the work runs on the chat kit scope. An empty list deletes nothing.
     */
    fun leaveChannels(localChannelIds: ArrayList<String>)
{
    getChatKit(core).scope.launch {
        core.database.run(LeaveChannelsAction(localChannelIds, this@ChannelController))
    }
}
    // endregion

    // region Delete and delivery
    fun deleteChannelLocal(
        localChannelIds: Array<String>
    ) {
        getChatKit(core).scope.launch {
            core.database.run(DeleteChannelLocalBlock(localChannelIds))
        }
    }

    /**
     * Clears messages, channels, roles and members, recalculates unread totals and signals
     * channelsRemoved. It then runs a full paged sync with reSync true and resumes with true once
     * that finishes; it never resumes with false.
     */
    suspend fun deleteAllAndSyncChannels(): Boolean = suspendCancellableCoroutine { obs ->
        core.database.run {
            // Messages are deleted first, then channels, roles and members. All four deletes run
            // in the same database block before the sync starts.
            MessageObject.deleteAll(this)
            ChannelObject.deleteAll(this)
            ChannelRoleObject.deleteAll(this)
            ChannelMemberObject.deleteAll(this)
            getChatKit(core).message.calculateUnreadMessages()
            getChatKit(core).channelsRemoved.accept(true)
        }
        // The sync is launched on the chat kit scope, not as a child of the caller, so cancelling
        // the caller does not stop it.
        getChatKit(core).scope.launch {
            requestAllChannels(reSync = true)
            obs.resume(true)
        }
    }

    /**
     * Sets the delivery option, and an optional snooze, for accountId over the socket with a
     * 30-second timeout. The server response is emitted unchanged, with no local write.
     */
    fun requestUpdateDelivery(
        accountId: String,
        deliveryOption: Int,
        snoozeTtl: Double? = null
    ): Observable<UpdateParticipantDelivery.Response> {
        return Observable.create<UpdateParticipantDelivery.Response> { emitter ->
            val params = UpdateParticipantDelivery.Params(accountId, deliveryOption, snoozeTtl)
            val req = UpdateParticipantDelivery(params)
            core.network.request(req, NetworkController.RequestType.SOCKET, 30L) { res ->
                res.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                res.error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
    // endregion

    // region Permissions, public link and gifs
    // Request methods that send update-permissions, check-URL and Tenor GIF requests over HTTP or the
    // socket and return the replies as observables.

    private class UpdatePermissionsRequestType : TypeToken<RequestModel<UpdateParticipantPermissions.Params?>>()

    /**
     * Same generic type as UpdatePermissionsRequestType; this one is used on the socket path.
     */
    private class UpdatePermissionsSocketRequestType : TypeToken<RequestModel<UpdateParticipantPermissions.Params?>>()

    /**
     * Response type used by both the HTTP callback and the socket callback to decode replies.
     */
    private class UpdatePermissionsResponseType : TypeToken<ResponseModel<UpdateParticipantPermissions.Response>>()

    /**
     * OkHttp callback: emits the decoded result and completes. Otherwise it fails with the reply's
     * error, or with "Response null" when the body is missing or cannot be decoded.
     */
    private class UpdatePermissionsHttpCallback(
        private val network: NetworkController,
        private val endpoint: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<UpdateParticipantPermissions.Response>
    ) : Callback {

        override fun onResponse(call: Call, response: okhttp3.Response) {
            // A body that fails to decode gives null, which falls through to the "Response null"
            // error. A missing body is decoded as an empty string.
            val responseModel = try {
                network.core.json
                    .adapter<ResponseModel<UpdateParticipantPermissions.Response>>(UpdatePermissionsResponseType().type)
                    .fromJson(response.body?.string() ?: "")
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":decode", ex, true)
                null
            }
            val data = responseModel?.result
            if (data != null) {
                emitter.onNext(data)
                emitter.onComplete()
                // Returning after completion keeps the error path below from running.
                return
            }
            val err = responseModel?.error
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: Response null",
                false,
                Logger.LogType.Debug
            )
            emitter.tryOnError(if (err != null) err else Throwable("Response null"))
        }

        /**
         * Transport failures pass the IOException itself to the emitter.
         */
        override fun onFailure(call: Call, e: IOException) {
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: ${e.message ?: "Response null"}",
                false,
                Logger.LogType.Debug
            )
            emitter.tryOnError(e)
        }
    }

    /**
     * Runs once, 30 seconds after the request. If the request is no longer in network.requests it
     * only cancels the timer. Otherwise it removes the request, cancels the timer and fails the
     * stream with connectionTimeOutError.
     */
    private class UpdatePermissionsTimeoutTask(
        private val endpoint: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val network: NetworkController,
        private val emitter: ObservableEmitter<UpdateParticipantPermissions.Response>
    ) : TimerTask() {

        override fun run() {
            // A missing id means the request was already removed, so no error is emitted.
            if (!this.network.requests.containsKey(this.endpoint.id)) {
                this.timer.cancel()
                return
            }
            this.network.requests.remove(this.endpoint.id)
            this.timer.cancel()
            val error = EndpointError.connectionTimeOutError
            val decodeError =
                ResponseModel(this.endpoint.method, this.endpoint.id, this.endpoint.version, null, error)
            val resp = decodeError.result as UpdateParticipantPermissions.Response?
            if (resp != null) {
                emitter.onNext(resp)
                emitter.onComplete()
            }
            val err = decodeError.error
            if (err != null) {
                Logger.log(err)
                this.emitter.tryOnError(err)
            }
        }
    }

    /**
     * Invoked with the raw socket reply text. A result emits and completes, an error is logged and
     * emitted, and any exception while decoding becomes requestEncodeError.
     */
    private class UpdatePermissionsSocketCallback internal constructor(
        private val endpoint: EndpointRequestType<*, *>,
        private val network: NetworkController,
        private val emitter: ObservableEmitter<UpdateParticipantPermissions.Response>
    ) : Function1<String, Unit> {

        override fun invoke(socketResponse: String) {

            try {
                val responseType: Type = UpdatePermissionsResponseType().type
                val adapter = network.core.json.adapter<ResponseModel<UpdateParticipantPermissions.Response>>(responseType)
                val responseModel = adapter.fromJson(socketResponse)
                val resp = responseModel?.result
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = responseModel?.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":socket", ex, true)
                val method = endpoint.method
                val id = endpoint.id
                val version = endpoint.version
                // Decode failures here are reported as requestEncodeError, not as
                // decodeResponseError as in requestGetChannels.
                val error = EndpointError.requestEncodeError
                val decodeError =
                    ResponseModel(method, id, version, null, error)
                val resp = decodeError.result as UpdateParticipantPermissions.Response?
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = decodeError.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            }
        }
    }

    /**
     * Sets permissions for accountId over the socket with a 30-second timeout handled by
     * UpdatePermissionsTimeoutTask. Permission entries may be null.
     */
    fun requestUpdatePermissions(
        accountId: String,
        permissions: Array<Int?>,
        phoneNumber : String?,
        countryCode : String?
    ): Observable<UpdateParticipantPermissions.Response> {

        return Observable.create<UpdateParticipantPermissions.Response> { emitter ->
            val params = UpdateParticipantPermissions.Params(accountId,permissions)
            val req = UpdateParticipantPermissions(params)
            val network = core.network
            // requestType is SOCKET, so the else-if branch below runs.
            val requestType = NetworkController.RequestType.SOCKET
            if (requestType == NetworkController.RequestType.HTTP || requestType == NetworkController.RequestType.HTTP_AUTH || requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                try {
                    req.id = UUID.randomUUID().toString()
                    val encodeBody = RequestModel(req.id,req.version,req.method,req.params)
                    val updatePermissionsRequestType : Type = UpdatePermissionsRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<UpdateParticipantPermissions.Params>>(updatePermissionsRequestType).toJson(encodeBody)
                    Logger.log(network.TAG, "request: $requestJson", false)
                    var apiKey = false
                    var headers : Headers? = null
                    var stringUrl : String = ""
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        stringUrl = network.defaultConfig.httpUrl
                    } else {
                        if (requestType == NetworkController.RequestType.HTTP_AUTH) {
                            apiKey = true
                        }
                        headers = network.accountConfig.getHeaders(apiKey, true, network.defaultConfig.apiKey)
                        stringUrl = network.accountConfig.httpUrl
                    }
                    network.apiClient.newCall(
                        Request.Builder().headers(headers!!).post(RequestBody.create(
                            "UTF-8".toMediaTypeOrNull(),
                            requestJson
                        )).url(stringUrl).build()
                    ).enqueue(UpdatePermissionsHttpCallback(network,req,emitter))
                    return@create
                } catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version, null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as UpdateParticipantPermissions.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err)
                    }
                    return@create
                }
            } else if (requestType == NetworkController.RequestType.SOCKET) {
                try {
                    val encodeBody = RequestModel(req.id, req.version, req.method, req.params)
                    val type: Type = UpdatePermissionsSocketRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<UpdateParticipantPermissions.Params>>(type).toJson(encodeBody)
                    val requestTimeOut = 30L
                    // The same Timer is stored in the WebSocketRequest as its timeout and is
                    // cancelled by the timeout task when it fires.
                    val timeoutTask = Timer()
                    timeoutTask.schedule(
                        UpdatePermissionsTimeoutTask(
                            req,
                            timeoutTask,
                            network,
                            emitter
                        ), (1000 * requestTimeOut)
                    )
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                        false,
                        timeoutTask,
                        UpdatePermissionsSocketCallback(
                            req,
                            network,
                            emitter
                        )
                    )
                    network.requests[req.id] = webSocketRequest
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        Logger.log(
                            network.TAG,
                            "sendRequest: $requestJson",
                            false,
                            Logger.LogType.Debug
                        )
                    } else {
                        network.requests[req.id] = webSocketRequest
                    }
                } catch (ex: Exception) {
                    // The error text is the exception message, or its toString when there is no
                    // message.
                    Logger.log(
                        network.TAG,
                        if (ex.message == null) ex.toString() else ex.message as String,
                        req.method,
                        true
                    )
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as UpdateParticipantPermissions.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err)
                    }
                }

            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Request type for CheckUrlForFree. The socket path uses CheckUrlSocketRequestType, which
     * describes the same type.
     */
    private class CheckUrlRequestType : TypeToken<RequestModel<CheckUrlForFree.Params?>>()

    private class CheckUrlSocketRequestType : TypeToken<RequestModel<CheckUrlForFree.Params?>>()

    private class CheckUrlResponseType : TypeToken<ResponseModel<CheckUrlForFree.Response>>()

    /**
     * Same handling as UpdatePermissionsHttpCallback, for CheckUrlForFree replies.
     */
    private class CheckUrlHttpCallback(
        private val network: NetworkController,
        private val endpoint: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<CheckUrlForFree.Response>
    ) : Callback {

        override fun onResponse(call: Call, response: okhttp3.Response) {
            val responseModel = try {
                network.core.json
                    .adapter<ResponseModel<CheckUrlForFree.Response>>(CheckUrlResponseType().type)
                    .fromJson(response.body?.string() ?: "")
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":decode", ex, true)
                null
            }
            val data = responseModel?.result
            if (data != null) {
                emitter.onNext(data)
                emitter.onComplete()
                return
            }
            val err = responseModel?.error
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: Response null",
                false,
                Logger.LogType.Debug
            )
            emitter.tryOnError(if (err != null) err else Throwable("Response null"))
        }

        override fun onFailure(call: Call, e: IOException) {
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: ${e.message ?: "Response null"}",
                false,
                Logger.LogType.Debug
            )
            emitter.tryOnError(e)
        }
    }

    /**
     * Same as UpdatePermissionsTimeoutTask: a request already removed from network.requests only
     * cancels the timer.
     */
    private class CheckUrlTimeoutTask(
        private val endpoint: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val network: NetworkController,
        private val emitter:  ObservableEmitter<CheckUrlForFree.Response>
    ) : TimerTask() {

        override fun run() {
            if (!this.network.requests.containsKey(this.endpoint.id)) {
                this.timer.cancel()
                return
            }
            this.network.requests.remove(this.endpoint.id)
            this.timer.cancel()
            val error = EndpointError.connectionTimeOutError
            val decodeError =
                ResponseModel(this.endpoint.method, this.endpoint.id, this.endpoint.version, null, error)
            val resp = decodeError.result as CheckUrlForFree.Response?
            if (resp != null) {
                emitter.onNext(resp)
                emitter.onComplete()
            }
            val err = decodeError.error
            if (err != null) {
                Logger.log(err)
                this.emitter.tryOnError(err)
            }
        }
    }

    /**
     * Same handling as UpdatePermissionsSocketCallback; decode failures become requestEncodeError.
     */
    private class CheckUrlSocketCallback internal constructor(
        private val endpoint: EndpointRequestType<*, *>,
        private val network: NetworkController,
        private val emitter: ObservableEmitter<CheckUrlForFree.Response>
    ) : Function1<String, Unit> {

        override fun invoke(socketResponse: String) {

            try {
                val responseType: Type = CheckUrlResponseType().type
                val adapter = network.core.json.adapter<ResponseModel<CheckUrlForFree.Response>>(responseType)
                val responseModel = adapter.fromJson(socketResponse)
                val resp = responseModel?.result
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = responseModel?.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":socket", ex, true)
                val method = endpoint.method
                val id = endpoint.id
                val version = endpoint.version
                val error = EndpointError.requestEncodeError
                val decodeError =
                    ResponseModel(method, id, version, null, error)
                val resp = decodeError.result as CheckUrlForFree.Response?
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = decodeError.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            }
        }
    }

    /**
     * Asks the server about url over the socket with a 30-second timeout. It emits the reply, or
     * fails with the reply error, with connectionTimeOutError on timeout, or with
     * requestEncodeError when sending fails.
     */
    fun requestCheckUrl(
        url: String,
    ): Observable<CheckUrlForFree.Response> {

        return Observable.create<CheckUrlForFree.Response> { emitter ->
            val params = CheckUrlForFree.Params(url)
            val req = CheckUrlForFree(params)
            val network = core.network
            val requestType = NetworkController.RequestType.SOCKET
            if (requestType == NetworkController.RequestType.HTTP || requestType == NetworkController.RequestType.HTTP_AUTH || requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                try {
                    req.id = UUID.randomUUID().toString()
                    val encodeBody = RequestModel(req.id,req.version,req.method,req.params)
                    val updatePermissionsRequestType : Type = CheckUrlRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<CheckUrlForFree.Params>>(updatePermissionsRequestType).toJson(encodeBody)
                    Logger.log(network.TAG, "request: $requestJson", false)
                    var apiKey = false
                    var headers : Headers? = null
                    var stringUrl : String = ""
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        stringUrl = network.defaultConfig.httpUrl
                    } else {
                        if (requestType == NetworkController.RequestType.HTTP_AUTH) {
                            apiKey = true
                        }
                        headers = network.accountConfig.getHeaders(apiKey, true, network.defaultConfig.apiKey)
                        stringUrl = network.accountConfig.httpUrl
                    }
                    network.apiClient.newCall(
                        Request.Builder().headers(headers!!).post(RequestBody.create(
                            "UTF-8".toMediaTypeOrNull(),
                            requestJson
                        )).url(stringUrl).build()
                    ).enqueue(CheckUrlHttpCallback(network,req,emitter))
                    return@create
                } catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version, null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as CheckUrlForFree.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err)
                    }
                    return@create
                }
            } else if (requestType == NetworkController.RequestType.SOCKET) {
                try {
                    val encodeBody = RequestModel(req.id, req.version, req.method, req.params)
                    val type: Type = CheckUrlSocketRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<CheckUrlForFree.Params>>(type).toJson(encodeBody)
                    val requestTimeOut = 30L
                    val timeoutTask = Timer()
                    timeoutTask.schedule(
                        CheckUrlTimeoutTask(
                            req,
                            timeoutTask,
                            network,
                            emitter
                        ), (1000 * requestTimeOut)
                    )
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                        false,
                        timeoutTask,
                        CheckUrlSocketCallback(
                            req,
                            network,
                            emitter
                        )
                    )
                    network.requests[req.id] = webSocketRequest
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        Logger.log(
                            network.TAG,
                            "sendRequest: $requestJson",
                            false,
                            Logger.LogType.Debug
                        )
                    } else {
                        network.requests[req.id] = webSocketRequest
                    }
                } catch (ex: Exception) {
                    Logger.log(
                        network.TAG,
                        if (ex.message == null) ex.toString() else ex.message as String,
                        req.method,
                        true
                    )
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as CheckUrlForFree.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err)
                    }
                }

            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Emits a decoded TenorResult for an HTTP 200 reply. A non-200 status, a body that fails to
     * decode and a transport failure all fail with the same "Response null" message.
     */
    private class TenorGifsCallback(
        private val network: NetworkController,
        private val controller : ChannelController,
        private val emitter: ObservableEmitter<TenorResult>
    ) : Callback  {

        override fun onResponse(call: Call, response: okhttp3.Response) {
            if (response.code == 200) {
                val tenorResult = try {
                    network.core.json.adapter<TenorResult>(
                        TenorResult::class.java
                    ).fromJson(response.body?.string() ?: "")
                } catch (ex: Exception) {
                    null
                }
                if (tenorResult != null) {
                    emitter.onNext(tenorResult)
                    emitter.onComplete()
                } else   {
                    emitter.onError(Throwable("Response null"))
                }
            } else {
                // Non-200 replies are closed without reading the body.
                response.close()
                emitter.onError(Throwable("Response null"))
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            emitter.onError(Throwable("Response null"))
        }
    }

    /**
     * POSTs an empty body to url with no added headers and emits the Tenor result. Each
     * subscription makes its own call.
     */
    fun requestTenorGifs(
        url: String,
    ): Observable<TenorResult> {
        return Observable.create<TenorResult> { emitter ->
            val network = core.network
            try {
                network.apiClient.newCall(
                    Request.Builder()
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), ""))
                        .url(url).build()
                ).enqueue(
                    TenorGifsCallback(network,this,emitter)
                )
            } catch (ex: Exception) {
                // Building or enqueueing the call failed, for example on an unparsable url, and
                // the stream fails with "Response null".
                Logger.log(network.TAG + ":requestError", ex)
                emitter.onError(Throwable("Response null"))
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // endregion

    // region Link info and active call
    fun requestLinkInfo(link: String): Observable<LinkPreview.Response> {
        // Fetches a preview for link over the socket. LinkInfoResponseHandler and
        // LinkInfoTimeoutTask get the emitter, and an encode or send failure fails it with
        // requestEncodeError.
        return Observable.create<LinkPreview.Response> { obs ->
            val params = LinkPreview.Params(link)
            val req = LinkPreview(params)

            // Inside with(core.network), the names requests, socket, currentState, TAG, apiClient
            // and the two configs resolve against the network controller.
            with(core.network) {
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L
                when (requestType) {
                    NetworkController.RequestType.HTTP_DEFAULT,
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH -> {
                        try {
                            req.id = UUID.randomUUID().toString()

                            // create an instance of RequestModel
                            val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                            val reqType: Type = object : TypeToken<RequestModel<LinkPreview.Params>>() {}.type

                            // Convert request to a json string
                            val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)
                            Logger.log(TAG, "request: $jsonRequest", false)

                            val headers: Headers
                            val httpUrl: String
                            if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                                headers = defaultConfig.getHeaders(false, true)
                                httpUrl = defaultConfig.httpUrl
                            } else {
                                headers = accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                                httpUrl = accountConfig.httpUrl
                            }

                            val request = okhttp3.Request.Builder()
                                .headers(headers)
                                .post(okhttp3.RequestBody.create("UTF-8".toMediaTypeOrNull(), jsonRequest))
                                .url(httpUrl)
                                .build()

                            // Make the network call
                            apiClient.newCall(request).enqueue(LinkInfoCallback(this, req, obs))

                        } catch (e: Exception) {
                            Logger.log("$TAG:encode", e, true)
                            val responseModel = ResponseModel<LinkPreview.Response>(
                                req.method, req.id, req.version,
                                null, EndpointError.requestEncodeError
                            )
                            responseModel.result?.let {
                                obs.onNext(it)
                                obs.onComplete()
                            }
                            responseModel.error?.let { error ->
                                obs.tryOnError(error)
                            }

                        }
                    }
                    NetworkController.RequestType.SOCKET -> {
                        try {
                            // create an instance of RequestModel
                            val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                            val reqType: Type = object : TypeToken<RequestModel<LinkPreview.Params>>() {}.type

                            // Convert request to a json string
                            val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)

                            // create background task to call if no response received after certain time
                            val timer = Timer()
                            val timeoutTask = LinkInfoTimeoutTask(req, timer, this, obs)
                            timer.schedule(timeoutTask, 1000 * timeOut)

                            val webSocketRequest = NetworkController.WebSocketRequest(
                                req.id, ByteString.of(*jsonRequest.toByteArray()),
                                false, timer, LinkInfoResponseHandler(req, this, obs)
                            )

                            // Add request to queue
                            requests[req.id] = webSocketRequest

                            if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                                // Send request
                                socket.sendRequest(webSocketRequest.byteString)
                                webSocketRequest.sent = true

                                // Update the request in queue
                                requests[req.id] = webSocketRequest
                                Logger.log(TAG, "sendRequest: $jsonRequest", false, Logger.LogType.Debug)
                            } else { // Update the request in queue
                                requests[req.id] = webSocketRequest
                            }
                        } catch (e: Exception) {
                            Logger.log(TAG, e.message ?: e.toString(), req.method, true)
                            val responseModel = ResponseModel<LinkPreview.Response>(
                                req.method, req.id, req.version,
                                null, EndpointError.requestEncodeError
                            )
                            responseModel.result?.let {
                                obs.onNext(it)
                                obs.onComplete()
                            }
                            responseModel.error?.let { error ->
                                obs.tryOnError(error)
                            }

                        }
                    }
                }
            }
        }.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * Suspends until the active call is known. ActiveCallDecodeHandler and ActiveCallTimeoutTask
     * get obs for the reply and timeout outcomes, and an encode or send failure resumes with null
     * instead of throwing.
     */
    suspend fun getActiveCall(channelId: String): PublicChannel.ActiveCall? = suspendCancellableCoroutine { obs ->
        val params = ChannelGetActiveCall.Params(channelId)
        val req = ChannelGetActiveCall(params)

        with(core.network) {
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L
            when (requestType) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        req.id = UUID.randomUUID().toString()

                        // create an instance of RequestModel
                        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                        val reqType: Type = object : TypeToken<RequestModel<ChannelGetActiveCall.Params>>() {}.type

                        // Convert request to a json string
                        val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)
                        Logger.log(TAG, "request: $jsonRequest", false)

                        val headers: Headers
                        val httpUrl: String
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = defaultConfig.getHeaders(false, true)
                            httpUrl = defaultConfig.httpUrl
                        } else {
                            headers = accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                            httpUrl = accountConfig.httpUrl
                        }

                        val request = okhttp3.Request.Builder()
                            .headers(headers)
                            .post(okhttp3.RequestBody.create("UTF-8".toMediaTypeOrNull(), jsonRequest))
                            .url(httpUrl)
                            .build()

                        // Make the network call
                        apiClient.newCall(request).enqueue(ActiveCallCallback(this, req, obs))

                    } catch (e: Exception) {
                        Logger.log("$TAG:encode", e, true)
                        val responseModel = ResponseModel<ChannelGetActiveCall.Response>(
                            req.method, req.id, req.version,
                            null, EndpointError.requestEncodeError
                        )
                        responseModel.result?.let {
                            obs.resume(it.activeCall)
                        }
                        responseModel.error?.let { error ->
                            Logger.log(error)
                            obs.resume(null)
                        }

                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        // create an instance of RequestModel
                        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                        val reqType: Type = object : TypeToken<RequestModel<ChannelGetActiveCall.Params>>() {}.type

                        // Convert request to a json string
                        val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)

                        // create background task to call if no response received after certain time
                        val timer = Timer()
                        // ActiveCallTimeoutTask fires after 30 000 ms (1000 * 30) unless the timer
                        // is cancelled first.
                        val timeoutTask = ActiveCallTimeoutTask(req, timer, this, obs)
                        timer.schedule(timeoutTask, 1000 * timeOut)

                        val webSocketRequest = NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*jsonRequest.toByteArray()),
                            false, timer, ActiveCallDecodeHandler(req, this, obs)
                        )

                        // Add request to queue
                        requests[req.id] = webSocketRequest

                        if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                            // Send request
                            socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true

                            // Update the request in queue
                            requests[req.id] = webSocketRequest
                            Logger.log(TAG, "sendRequest: $jsonRequest", false, Logger.LogType.Debug)
                        } else { // Update the request in queue
                            requests[req.id] = webSocketRequest
                        }
                    } catch (e: Exception) {
                        // Failure resumes with null, so callers see no active call instead of an
                        // exception.
                        Logger.log(TAG, e.message ?: e.toString(), req.method, true)
                        val responseModel = ResponseModel<ChannelGetActiveCall.Response>(
                            req.method, req.id, req.version,
                            null, EndpointError.requestEncodeError
                        )
                        responseModel.result?.let {
                            obs.resume(it.activeCall)
                        }
                        responseModel.error?.let { error ->
                            Logger.log(error)
                            obs.resume(null)
                        }
                    }
                }
            }
        }
    }
    // endregion
}
