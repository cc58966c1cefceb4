package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString
import java.util.Timer
import java.util.UUID

public class ChannelController : AnyController() {

    /**
     * Local ids of channels whose create request is in flight. createUncreatedDMs skips any id
     * still listed here, so repeated scans never request the same channel twice.
     */
    private val channelQueue: ArrayList<String> = arrayListOf()

    public fun saveTempChannel (channel: PublicChannel
    ): Observable<ChannelObject> {

        // The database action receives the emitter. subscribeOn runs it on the io scheduler, and
        // results are observed on the main thread.
        return Observable.create<ChannelObject> {
            core.database.run(SaveTempChannelAction(channel, it, this))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    internal fun createUncreatedDMs () {

        core.database.run {

            for (channel in ChannelObject.findNotCratedChannels(this)) {

                if (!channelQueue.contains(channel.id)) {

                    channelQueue.add(channel.id)
                    // A channel with no ownerId still enters channelQueue but sends no request, so
                    // later scans skip it while it stays listed.
                    channel.ownerId?.let { accountId ->

                        core.chatKit.channel
                            .setChannelId(channel.id, accountId)
                    }
                }
            }
        }
    }

    public fun createDirectMessage (accountId : String): Observable<ChannelObject>  = Observable.create<ChannelObject> {

        core.database.run(CreateDirectMessageAction(accountId, this, it))
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    public suspend fun createDMAsync(accountId: String): ChannelObject {

        // Suspends until CreateDMAsyncAction resumes cont.
        return suspendCancellableCoroutine { cont ->

            core.database.run(CreateDMAsyncAction(accountId, this, cont))
        }
    }

    public suspend fun createDMAsync(phoneNumber : String, countryCode : String) : ChannelObject {

        // The phone variant passes countryCode before phoneNumber to the action.
        return suspendCancellableCoroutine { cont ->

            core.database.run(CreateDMAsyncPhoneAction(countryCode, phoneNumber,this, cont))
        }
    }


    /**
     * Returns the stored account, or inserts a placeholder holding only accountId and requests its
     * profile. The result is therefore never null.
     */
    private fun getOwner(database: SQLiteDatabase, accountId: String): AccountObject? {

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

        return createChannel("DM", emptyArray(), phoneNumber, countryCode)
    }

    /**
     * Requests the DM channel with [accountId] for the locally stored channel [localId].
     */
    private fun setChannelId(localId: String, accountId: String) {

        // Builds a "DM" request of kind "private" whose only member is accountId.
        val req = CreateChannel(CreateChannel.Params(null, null, null, null, null, null, "DM", true, arrayOf(accountId), "private"))
        val network = core.network
        // Fixed to SOCKET, which selects the socket branch of the when below.
        val type = NetworkController.RequestType.SOCKET
        // In seconds. The timer delay below is 1000 * 30 = 30000 ms.
        val timeOut = 30L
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

                    val adapter = network.core.json.adapter<RequestModel<*>>(SetChannelIdRequestType2().type)
                    val json = adapter.toJson(request)

                    // The timer is passed both to its task and to the WebSocketRequest, so either
                    // side holds the same timer for this request id.
                    val timer = Timer()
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

                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*json.toByteArray(Charsets.UTF_8)),
                        false,
                        timer,
                        SetChannelIdSocketAction(
                            req,
                            network,
                            this,
                            localId
                        )
                    )

                    // Registered under req.id before any send, so the entry exists by the time the
                    // request leaves.
                    network.requests[req.id] = webSocketRequest

                    // The request goes out at once only when connected or synced. Otherwise it
                    // stays in network.requests with sent still false.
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

                // On an encoding or send failure, a local response carrying requestEncodeError is
                // built. Its handling removes localId from channelQueue so a later
                // createUncreatedDMs pass is not blocked by it.
                if (exception != null) {

                    val response = ResponseModel<CreateChannel.Response>(req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError)

                    response.result?.let {

                        this.channelQueue.remove(localId)
                        core.database.run(SetChannelIdResultAction(localId, this, it))
                    }

                    response.error?.let {

                        this.channelQueue.remove(localId)
                        Logger.log(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {

                try {
                    // HTTP requests get a fresh random UUID, which replaces the id req had.
                    req.id = UUID.randomUUID().toString()

                    val reqModel = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params
                    )

                    val json = network.core.json.adapter<RequestModel<*>>(SetChannelIdRequestType1().type)
                        .toJson(reqModel)

                    Logger.log(network.TAG, "request: $json", false)

                    // HTTP_DEFAULT uses the default config's headers and URL. HTTP and HTTP_AUTH
                    // use the account config, with auth only for HTTP_AUTH and the default
                    // config's apiKey.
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
                        .post(RequestBody.create(MediaType.parse("UTF-8"), json))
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
                            SetChannelIdResultAction(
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
}
