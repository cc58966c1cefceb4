/*
 * Drives a search screen: a query set through setQuery feeds two pipelines. One pipeline reads
 * matching channels, accounts and contacts from local storage. The other asks the server for
 * matching channel ids and profile ids over the socket. Each pipeline passes the query through
 * debounce and distinctUntilChanged, and switchMap starts a fresh lookup for each new query, so
 * output from a replaced lookup no longer reaches observers. The remote pipeline skips channels
 * already in the current local results, and searchResults merges both pipelines into one
 * SearchResult. globalSearch turns the callback-based socket request into a suspend call that
 * returns the decoded response or throws the endpoint error.
 */
package nexus.chatui.search

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.contact.getContactKit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.system.GlobalSearch
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

/**
 * The two debounce calls each get their own CoroutineScope on the main dispatcher. These scopes
 * are separate from viewModelScope, which only loadMostUsed uses.
 */
class SearchViewModel : ViewModel() {

    /**
     * Single input of both pipelines; setQuery writes it.
     */
    val searchQuery = MutableLiveData<String>()
    /**
     * Filled by loadMostUsed and may receive null when the account store returns no list.
     */
    val mostUsedAccounts = MutableLiveData<List<AccountObject>>()
    /**
     * Runs once per distinct query after debounce with 100. Results are appended in a fixed order,
     * with channels first, then accounts, then contacts, and each search is called with 25. A
     * query matching 3 channels and 2 contacts yields a list of 5 with the channels at the front.
     */
    val localItems: LiveData<List<LocalSearchItem>> =
        searchQuery.debounce(100, CoroutineScope(Dispatchers.Main)).distinctUntilChanged().switchMap { q ->
            liveData {
                if (q.isNotEmpty() && q != "") {
                    val items = ArrayList<LocalSearchItem>()
                    NCPCore.getInstance().getChatKit().channel.searchLocalChannels(q, 25).forEach {
                        // Each LocalSearchItem sets exactly one of its three fields, and the
                        // non-null field marks the kind of match.
                        items.add(LocalSearchItem(it, null, null))
                    }
                    NCPCore.getInstance().getAccount().searchLocalAccounts(q, 25).forEach {
                        items.add(LocalSearchItem(null, null, it))
                    }
                    NCPCore.getInstance().getContactKit().controller.searchLocalContacts(q, 25).forEach {
                        items.add(LocalSearchItem(null, it, null))
                    }
                    emit(items)
                } else {
                    // A blank query emits an empty list instead of keeping the previous results.
                    emit(emptyList<LocalSearchItem>())
                }
            }
        }
    /**
     * Uses debounce with 200 rather than the 100 used by localItems. For each query it calls
     * globalSearch, then turns the returned channel ids and profile ids into displayable objects.
     */
    var globalItems: LiveData<List<RemoteSearchItem>> =
        searchQuery.debounce(200, CoroutineScope(Dispatchers.Main)).distinctUntilChanged().switchMap { q ->
            liveData {
                if (q.isNotEmpty() && q != "") {
                    val items = ArrayList<RemoteSearchItem>()
                    try {
                        val data = globalSearch(q)
                        if (data.channels.isNotEmpty()) {
                            data.channels.forEach { id ->
                                val csi = localItems.value?.find { it.channel?.channelId == id }
                                if (csi == null) {
                                    // Each missing channel is fetched with its own single-id
                                    // request, and only the first returned channel is used.
                                    NCPCore.getInstance().getChatKit().channel.requestRemoteChannels(arrayOf(id)).firstOrNull()?.let { channel ->
                                        val isExist = localItems.value?.find { it.channel?.channelId == channel.id }
                                        if (isExist == null) items.add(RemoteSearchItem(channel, null))
                                    }
                                }
                            }
                        }
                        if (data.profiles.isNotEmpty()) {
                            // All profile ids go out in one request, and the returned accounts are
                            // appended after the channels.
                            NCPCore.getInstance().getAccount().requestRemoteAccounts(data.profiles).forEach {
                                items.add(RemoteSearchItem(null, it))
                            }
                        }
                    } catch (t: Throwable) {
                        // Any failure, including the endpoint errors thrown by globalSearch, is
                        // only printed. The items gathered before the failure are still emitted,
                        // so a timed-out search emits an empty remote list.
                        t.printStackTrace()
                    }
                    emit(items)
                } else {
                    emit(emptyList<RemoteSearchItem>())
                }
            }
        }

    /**
     * Builds a new MediatorLiveData on every call and attaches both pipelines. One SearchResult
     * object is created on the first emission and then changed in place. If local results arrive
     * first, the value is SearchResult(local, empty); the later remote emission sets the remote
     * field of that same object and sets it again.
     */
    fun searchResults(): MediatorLiveData<SearchResult> {
        val out = MediatorLiveData<SearchResult>()
        out.addSource(localItems) { querySnapshot ->
            val results = out.value ?: SearchResult(emptyList(), emptyList())
            results.local = querySnapshot
            out.setValue(results)
        }
        out.addSource(globalItems) { querySnapshot ->
            val results = out.value ?: SearchResult(emptyList(), emptyList())
            results.remote = querySnapshot
            out.setValue(results)
        }
        return out
    }

    /**
     * Uses the LiveData value setter, so it must be called on the main thread.
     */
    fun setQuery(query: String) {
        searchQuery.value = query
    }

    /**
     * Suspends the caller until one of three paths delivers a ResponseModel: the reply callback,
     * the time-out timer or an encoding failure. A model with a result resumes the caller
     * normally, and a model with an error makes the call throw error.throwable. Every model built
     * inside this method has a null result, so each of those paths ends in an exception.
     */
    private suspend fun globalSearch(text: String): GlobalSearch.Response = suspendCancellableCoroutine { obs ->
        val params = GlobalSearch.Params(text, 25, 0, "all")
        val req = GlobalSearch(params)
        val network = NCPCore.getInstance().network
        val type = NetworkController.RequestType.SOCKET
        // Measured in seconds; the timer below waits 1000 * 30 = 30000 ms.
        val timeOut = 30L
        when (type) {
            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val data = RequestModel(req.id, req.version, req.method, req.params)
                    val requestTypeToken = object : TypeToken<RequestModel<GlobalSearch.Params>>() {}.type
                    val encodedData = network.core.json.adapter<RequestModel<GlobalSearch.Params>>(requestTypeToken).toJson(data)
                    Logger.log(network.TAG, "request: $encodedData", false)
                    val headerData: Headers
                    val httpUrl: String
                    if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                        headerData = network.defaultConfig.getHeaders(false, true)
                        httpUrl = network.defaultConfig.httpUrl
                    } else {
                        headerData = network.accountConfig.getHeaders(
                            type == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey
                        )
                        httpUrl = network.accountConfig.httpUrl
                    }
                    network.apiClient.newCall(
                        Request.Builder().headers(headerData).post(
                            RequestBody.create("UTF-8".toMediaTypeOrNull(), encodedData)
                        ).url(httpUrl).build()
                    ).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log(network.TAG + ":onFailure", e, true)
                            val model = ResponseModel<GlobalSearch.Response>(
                                req.method, req.id, req.version, null, EndpointError.requestNetworkError
                            )
                            model.result?.let { result -> obs.resume(result); }
                            model.error?.let { error -> obs.resumeWithException(error.throwable); }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val responseBody = response.body?.string()
                            Logger.log(network.TAG, "responseBody: $responseBody")
                            if (response.isSuccessful && responseBody != null) {
                                try {
                                    val responseTypeToken = object : TypeToken<ResponseModel<GlobalSearch.Response>>() {}.type
                                    val decoded = network.core.json.adapter<ResponseModel<GlobalSearch.Response>>(responseTypeToken)
                                        .fromJson(responseBody)
                                    if (decoded != null) {
                                        decoded.apply {
                                            result?.let { result -> obs.resume(result); }
                                            error?.let { error -> obs.resumeWithException(error.throwable); }
                                        }
                                    } else {
                                        ResponseModel<GlobalSearch.Response>(
                                            req.method, req.id, req.version, null, EndpointError.requestNetworkError
                                        ).apply {
                                            result?.let { result -> obs.resume(result); }
                                            error?.let { error -> obs.resumeWithException(error.throwable); }
                                        }
                                    }
                                } catch (ex: Exception) {
                                    Logger.log(network.TAG + ":decode", ex, true)
                                    ResponseModel<GlobalSearch.Response?>(
                                        req.method, req.id, req.version, null, EndpointError.requestNetworkError
                                    ).apply {
                                        result?.let { result -> obs.resume(result); }
                                        error?.let { error -> obs.resumeWithException(error.throwable); }
                                    }
                                }
                            } else {
                                ResponseModel<GlobalSearch.Response>(
                                    req.method, req.id, req.version, null, EndpointError.requestNetworkError
                                ).apply {
                                    result?.let { result -> obs.resume(result); }
                                    error?.let { error -> obs.resumeWithException(error.throwable); }
                                }
                            }
                        }
                    })
                } catch (ex: Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    ResponseModel<GlobalSearch.Response>(
                        req.method, req.id, req.version, null, EndpointError.requestEncodeError
                    ).apply {
                        result?.let { result -> obs.resume(result); }
                        error?.let { error -> obs.resumeWithException(error.throwable); }
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    // req.id keys the pending entry in network.requests, and the time-out and
                    // cancellation paths remove that same key.
                    val data = RequestModel(req.id, req.version, req.method, req.params)
                    val requestType = object : TypeToken<RequestModel<GlobalSearch.Params>>() {}.type
                    val encodedData = network.core.json.adapter<RequestModel<GlobalSearch.Params>>(requestType).toJson(data)
                    val timer = Timer()
                    // Fails the request with a time-out error if no answer arrives in time
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // The time-out model carries a null result, so the suspended call
                            // throws requestTimeOutError's throwable. The timer is then cancelled
                            // and the pending entry removed.
                            ResponseModel<GlobalSearch.Response>(
                                req.method, req.id, req.version, null, EndpointError.requestTimeOutError
                            ).apply {
                                result?.let { result -> obs.resume(result); }
                                error?.let { error -> obs.resumeWithException(error.throwable); }
                            }
                            timer.cancel()
                            network.requests.remove(req.id)
                            Log.e(network.TAG, "TimeOut: ${req.method}")
                        }
                    }, 1000 * timeOut)
                    // Bundles the id, the UTF-8 bytes of the JSON, the timer and a callback that
                    // decodes the raw reply.
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id, ByteString.of(*encodedData.toByteArray(Charsets.UTF_8)), false, timer
                    ) { responseData ->
                        try {
                            // Fallback used when the reply is null or decodes to null; both cases
                            // make the call throw requestDecodeError's throwable.
                            val response = ResponseModel<GlobalSearch.Response>(
                                req.method, req.id, req.version, null, EndpointError.requestDecodeError
                            )
                            if (responseData != null) {
                                val type = object : TypeToken<ResponseModel<GlobalSearch.Response>>() {}.type
                                (network.core.json.adapter<ResponseModel<GlobalSearch.Response>>(type).fromJson(responseData)
                                    ?: response).apply {
                                    result?.let { result -> obs.resume(result); }
                                    error?.let { error -> obs.resumeWithException(error.throwable); }
                                }
                            } else {
                                response.apply {
                                    result?.let { result -> obs.resume(result); }
                                    error?.let { error -> obs.resumeWithException(error.throwable); }
                                }
                            }
                        } catch (ex: Exception) {
                            // A reply that fails to decode is logged and then reported as
                            // requestDecodeError, like a null reply.
                            Logger.log(
                                network.TAG, ex.message ?: "$ex", req.method, req.method != PostEndpointErrors.method
                            )
                            ResponseModel<GlobalSearch.Response>(
                                req.method, req.id, req.version, null, EndpointError.requestDecodeError
                            ).apply {
                                result?.let { result -> obs.resume(result); }
                                error?.let { error -> obs.resumeWithException(error.throwable); }
                            }
                        }
                    }
                    // Registered before any send, so the entry exists whether or not the socket is
                    // ready.
                    network.requests[req.id] = webSocketRequest
                    // The request is sent at once only in the SYNCED or CONNECTED state, and is
                    // then marked sent. In any other state it stays in network.requests with sent
                    // still false.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket.sendRequest(webSocketRequest.byteString).apply {
                            webSocketRequest.sent = true
                            network.requests[req.id] = webSocketRequest
                            Logger.log(network.TAG, "sendRequest: $encodedData", false, Logger.LogType.Debug)
                        }
                    } else {
                        network.requests[req.id] = webSocketRequest
                    }
                    // A cancelled search stops its timer and drops its pending entry.
                    obs.invokeOnCancellation {
                        timer.cancel()
                        network.requests.remove(req.id)
                    }
                } catch (ex: Exception) {
                    // A failure while building or registering the request surfaces as
                    // requestEncodeError.
                    Logger.log(network.TAG, ex.message ?: "$ex", req.method, true)
                    ResponseModel<GlobalSearch.Response>(
                        req.method, req.id, req.version, null, EndpointError.requestEncodeError
                    ).apply {
                        result?.let { result -> obs.resume(result); }
                        error?.let { error -> obs.resumeWithException(error.throwable); }
                    }
                }
            }
        }
    }

    /**
     * Fetches the most used accounts with 10 as the argument inside viewModelScope and posts them
     * sorted by getCount ascending, lowest first. apply is called without a safe call, so a null
     * from getMostUsedAccounts is posted as null rather than skipped.
     */
    fun loadMostUsed() {
        viewModelScope.launch {
            NCPCore.getInstance().getAccount().getMostUsedAccounts(10)?.sortedBy { it.getCount }.apply {
                mostUsedAccounts.postValue(this)
            }
        }
    }


    /**
     * localItems fills exactly one field per item: channel, contact or account.
     */
    data class LocalSearchItem(val channel: ChannelObject?, val contact: ContactObject?, val account: AccountObject?)
    /**
     * globalItems fills either channel or account, never both.
     */
    data class RemoteSearchItem(val channel: PublicChannel?, val account: PublicProfile?)
    /**
     * The fields are var so that searchResults can replace one side in place.
     */
    data class SearchResult(var local: List<LocalSearchItem>, var remote: List<RemoteSearchItem>)
}
