/*
 * When its Timer fires, this task builds a ProfileSourceGet response that carries
 * requestTimeOutError for the pending request and runs it through the
 * profile-to-source-to-descriptions chain that replies also use. Afterwards it cancels its Timer,
 * removes the pending entry from networkController.requests and logs the timeout. The chain moves
 * forward only when a response holds a result: a profile leads to a SourceGet, a source leads to a
 * DescriptionsGet, and a first description leads to ProfileSourceSaveAction. Every stage passes
 * the same emitter, database and controller to its callbacks, timeout tasks and handlers, so each
 * outcome reaches one ObservableEmitter<ProfileSourceObject>.
 */
package nexus.wallet

import android.util.Log

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import okio.ByteString

// Runs when the profile source request times out: reports the timeout error and drops the pending request.
class ProfileRequestTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val database: SQLiteDatabase,
    private val controller: WalletController,
    private val emitter: ObservableEmitter<ProfileSourceObject>
): TimerTask() {
    /**
     * This runs on the java.util.Timer's own background thread. The response is handled first, and
     * the cleanup after the apply block runs last. The cleanup runs only if that block returns
     * normally. The try/catch pairs inside it turn encode and send exceptions into error
     * responses, so those exceptions do not skip the cleanup.
     */
    override fun run() {
        // The response copies method, id and version from the class's request property, which ties
        // the timeout error to that pending call. Only error is passed by name, so every other
        // constructor field keeps its default.
        ResponseModel<ProfileSourceGet.Response>(
            request.method,
            request.id,
            request.version,
            error =  EndpointError.requestTimeOutError
        ).apply {
            // Each stage feeds the next. A profile yields a SourceGet for its sourceID, a source
            // yields a DescriptionsGet, and the first description finishes with
            // ProfileSourceSaveAction. Each stage repeats the same HTTP or socket dispatch.
            result?.also { profile ->
                SourceGet(
                    SourceGet.Params(profile.sourceID)
                ).apply sourceRequest@{
                    // Inside this apply, unqualified names such as requests, socket, apiClient,
                    // currentState, core, defaultConfig and accountConfig resolve against
                    // NCPCore's network object. The request fields id, version, method and params
                    // belong to the SourceGet labelled sourceRequest.
                    NCPCore.instance.network.apply {
                        // type is fixed to SOCKET at this point, so the when below takes its
                        // SOCKET branch. The HTTP branches run only if this assignment names one
                        // of the three HTTP kinds.
                        val type: NetworkController.RequestType = NetworkController.RequestType.SOCKET
                        // The three HTTP kinds share one branch that posts JSON through apiClient.
                        // SOCKET instead registers a WebSocketRequest that has its own Timer and a
                        // 30-second timeout task.
                        when(type) {
                            NetworkController.RequestType.HTTP,
                            NetworkController.RequestType.HTTP_AUTH,
                            NetworkController.RequestType.HTTP_DEFAULT -> {
                                // The try covers id generation, serialization, header selection
                                // and enqueue. A failure in any of them becomes a
                                // requestEncodeError response in the catch.
                                try {
                                    // Over HTTP the SourceGet gets a fresh random UUID as its id,
                                    // which differs from the id of the request that timed out. The
                                    // catch below reuses this new id in its error response.
                                    id = UUID.randomUUID().toString()

                                    // RequestModel takes its fields in the order id, version,
                                    // method, params. ResponseModel differs: it starts with
                                    // method, then id, then version.
                                    val requestModel = RequestModel(
                                        id,
                                        version,
                                        method,
                                        params
                                    )

                                    // This local `request` holds the JSON text and shadows the
                                    // class's `request` property until the block ends; the cleanup
                                    // after the apply still refers to the property. HTTP
                                    // serializes with SourceHttpRequestType, while the socket path
                                    // uses SourceSocketRequestType.
                                    val request = core.json.adapter<RequestModel<*>>(SourceHttpRequestType().type).toJson(requestModel)

                                    // The JSON text is logged with false as the third argument.
                                    // The encode-failure logs in the catches pass true in that
                                    // position.
                                    Logger.log(TAG, "request: $request", false)

                                    // headers and url are vals that each arm of the if below
                                    // assigns exactly once, so the compiler checks that both are
                                    // set before the call is built.
                                    val headers: okhttp3.Headers
                                    val url: String
                                    // HTTP_DEFAULT takes both headers and URL from defaultConfig.
                                    // HTTP and HTTP_AUTH take them from accountConfig but still
                                    // pass defaultConfig.apiKey.
                                    if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                                        headers = defaultConfig.getHeaders(false, true)
                                        url = defaultConfig.httpUrl
                                    } else {
                                        // The first argument is true only for HTTP_AUTH. Plain
                                        // HTTP builds account headers with false in that position
                                        // and true for the second flag.
                                        headers = accountConfig.getHeaders( type == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                                        url = accountConfig.httpUrl
                                    }

                                    // enqueue is asynchronous, and nothing after it waits for the
                                    // reply. The response or transport failure is handled by
                                    // ProfileSourceCallback on OkHttp's dispatcher thread, which
                                    // receives both the network controller and the SourceGet.
                                    apiClient.newCall(
                                        okhttp3.Request.Builder()
                                            .headers(headers)
                                            .post(
                                                request.toRequestBody("UTF-8".toMediaTypeOrNull())
                                            )
                                            .url(url)
                                            .build()
                                    ).enqueue(ProfileSourceCallback(this, this@sourceRequest, profile, database, controller, emitter))
                                } catch (e: Exception) {
                                    // An encode failure is logged under TAG with an :encode
                                    // suffix. The exception is caught here, so run still reaches
                                    // its timer and map cleanup.
                                    Logger.log("$TAG:encode", e, true)
                                    // This error response uses the SourceGet's method, the new
                                    // UUID id and version. Its result keeps the constructor
                                    // default, and only a present result leads on to the
                                    // descriptions stage.
                                    ResponseModel<SourceGet.Response>(
                                        method,
                                        id,
                                        version,
                                        error = EndpointError.requestEncodeError
                                    ).apply {
                                        // A source result starts the descriptions stage. That
                                        // stage asks for descriptions in NCPCore.currentLanguage
                                        // with sourceID set to a one-element array holding
                                        // profile.sourceID, not a field of the source object.
                                        result?.also { source ->
                                            DescriptionsGet(
                                                DescriptionsGet.Params(
                                                    language = NCPCore.currentLanguage,
                                                    sourceID = arrayOf(profile.sourceID)
                                                )
                                            ).apply descriptionsRequest@{
                                                // This is a second network scope. Its unqualified
                                                // request fields now belong to the DescriptionsGet
                                                // labelled descriptionsRequest, which is why
                                                // this@descriptionsRequest is what the callbacks,
                                                // handler and timeout task receive.
                                                NCPCore.instance.network.apply {
                                                    // As in the source stage, type is fixed to SOCKET,
                                                    // so this when runs its SOCKET branch.
                                                    val type: NetworkController.RequestType = NetworkController.RequestType.SOCKET
                                                    when(type) {
                                                        NetworkController.RequestType.HTTP,
                                                        NetworkController.RequestType.HTTP_AUTH,
                                                        NetworkController.RequestType.HTTP_DEFAULT -> {
                                                            // This branch has the same structure as the
                                                            // source-stage HTTP branch. The differences are that
                                                            // it serializes with DescriptionsRequestToken and
                                                            // that its reply goes to
                                                            // ProfileSourceRequestCallback, which also receives
                                                            // the source from the previous stage.
                                                            try {
                                                                // The DescriptionsGet gets its own new UUID here,
                                                                // separate from the one given to the SourceGet.
                                                                id = UUID.randomUUID().toString()

                                                                // params here are the DescriptionsGet.Params built
                                                                // above, holding the language and the one-element
                                                                // sourceID array.
                                                                val requestModel = RequestModel(
                                                                    id,
                                                                    version,
                                                                    method,
                                                                    params
                                                                )

                                                                // This local request again shadows the class
                                                                // property within the branch.
                                                                // DescriptionsRequestToken().type supplies the
                                                                // generic type for the JSON adapter, and the socket
                                                                // branch uses DescriptionsSocketRequestToken
                                                                // instead.
                                                                val request = core.json.adapter<RequestModel<*>>(DescriptionsRequestToken().type).toJson(requestModel)

                                                                Logger.log(TAG, "request: $request", false)

                                                                val headers: okhttp3.Headers
                                                                val url: String
                                                                // Headers and URL are chosen exactly as in the
                                                                // source stage: defaultConfig for HTTP_DEFAULT, and
                                                                // accountConfig with the default apiKey for the
                                                                // other two kinds.
                                                                if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                                                                    headers = defaultConfig.getHeaders(false, true)
                                                                    url = defaultConfig.httpUrl
                                                                } else {
                                                                    headers = accountConfig.getHeaders( type == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                                                                    url = accountConfig.httpUrl
                                                                }

                                                                // enqueue returns at once.
                                                                // ProfileSourceRequestCallback takes the network
                                                                // object, the DescriptionsGet, database, controller,
                                                                // profile, source and emitter in that order. That
                                                                // differs from ProfileSourceCallback, which takes
                                                                // profile before database and has no source.
                                                                apiClient.newCall(
                                                                    okhttp3.Request.Builder()
                                                                        .headers(headers)
                                                                        .post(
                                                                            request.toRequestBody("UTF-8".toMediaTypeOrNull())
                                                                        )
                                                                        .url(url)
                                                                        .build()
                                                                ).enqueue(ProfileSourceRequestCallback(this, this@descriptionsRequest, database, controller, profile, source, emitter))
                                                            } catch (e: Exception) {
                                                                // The failure is logged like the source-stage encode
                                                                // failure, then turned into a DescriptionsGet error
                                                                // response.
                                                                Logger.log("$TAG:encode", e, true)
                                                                // Built from the DescriptionsGet's method, new id
                                                                // and version with requestEncodeError, so the error
                                                                // block below reports it to the emitter.
                                                                ResponseModel<DescriptionsGet.Response>(
                                                                    method,
                                                                    id,
                                                                    version,
                                                                    error = EndpointError.requestEncodeError
                                                                ).apply {
                                                                    // Only the first description is used. An empty list
                                                                    // ends the stream with descriptionsNotFound instead
                                                                    // of running ProfileSourceSaveAction on the database.
                                                                    result?.also { details ->
                                                                        details.descriptions.firstOrNull()?.also { description ->
                                                                            NCPCore.instance.database.run(
                                                                                ProfileSourceSaveAction(controller, profile, source, description, emitter))
                                                                        } ?: emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                                                    }
                                                                    // This check does not depend on the result check
                                                                    // above, so a response that holds both a result and
                                                                    // an error reaches both blocks.
                                                                    error?.also { error ->
                                                                        Logger.log(error)
                                                                        emitter.onError(error)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // In the socket descriptions request, unlike HTTP,
                                                        // no UUID is generated: the frame carries the id the
                                                        // DescriptionsGet already had, and the request gets
                                                        // its own Timer.
                                                        NetworkController.RequestType.SOCKET -> {
                                                            try {
                                                                // Encoded with DescriptionsSocketRequestToken. The
                                                                // RequestModel is built inline with the same id,
                                                                // version, method, params order.
                                                                val request = core.json.adapter<RequestModel<*>>(DescriptionsSocketRequestToken().type).toJson(
                                                                    RequestModel(
                                                                        id,
                                                                        version,
                                                                        method,
                                                                        params
                                                                    )
                                                                )

                                                                // Each socket request gets a new Timer, and with it
                                                                // a new background thread. Inside this branch the
                                                                // local name shadows the class's timer property, so
                                                                // the cleanup at the end of run still cancels the
                                                                // timer that fired this task.
                                                                val timer = Timer()

                                                                // schedule with a delay and no period runs the task
                                                                // once. The delay 1000 * 30L is a Long of 30,000 ms.
                                                                // ProfileSourceRequestTimeout gets this Timer plus
                                                                // the same profile, source and emitter as the
                                                                // handler registered below.
                                                                timer.schedule(
                                                                    ProfileSourceRequestTimeout(this@descriptionsRequest, timer, this, database, controller, profile, source, emitter),
                                                                    1000 * 30L
                                                                )
                                                                // The entry is keyed by id and stored before the
                                                                // frame is sent, so a reply arriving right after
                                                                // sendRequest can already be matched to
                                                                // ProfileSourceResponseHandler.
                                                                requests[id] =
                                                                    NetworkController.WebSocketRequest(
                                                                        id,
                                                                        ByteString.of(
                                                                            *request.toByteArray()
                                                                        ),
                                                                        false,
                                                                        timer,
                                                                        ProfileSourceResponseHandler(this@descriptionsRequest, this, database, controller, profile, source, emitter)
                                                                    )

                                                                // The frame is sent right away only when
                                                                // currentState is SYNCED or CONNECTED. Any other
                                                                // state leaves the registered entry unsent here.
                                                                if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                                                                    // sendRequest gets the stored ByteString, which
                                                                    // holds the JSON encoded by String.toByteArray. That
                                                                    // function defaults to UTF-8.
                                                                    socket.sendRequest(
                                                                        requests[id]!!.byteString
                                                                    )
                                                                    // sent is set only after sendRequest returns. If the
                                                                    // send throws, the entry keeps sent false and the
                                                                    // catch below reports requestEncodeError.
                                                                    requests[id]!!.sent = true
                                                                    // The JSON text is logged at Debug level once the
                                                                    // frame has been handed to the socket.
                                                                    Logger.log(TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                                                                } else {
                                                                    // When not connected, the entry stays in requests
                                                                    // under id with sent still false. This branch does
                                                                    // not send it.
                                                                    requests[id] = requests[id]!!
                                                                }
                                                            } catch (e: Exception) {
                                                                // A socket-branch failure logs the exception
                                                                // message, or toString when the message is null,
                                                                // together with the method name.
                                                                Logger.log(TAG, e.message ?: e.toString(), method, true)
                                                                // In this positional form, null fills the slot
                                                                // before the error, the slot the named-argument
                                                                // responses leave to its default. requestEncodeError
                                                                // is the fifth argument.
                                                                ResponseModel<DescriptionsGet.Response>(
                                                                    method,
                                                                    id,
                                                                    version,
                                                                    null,
                                                                    EndpointError.requestEncodeError
                                                                ).apply {
                                                                    // The save runs on NCPCore.instance.database. The
                                                                    // database passed to this class is only handed on to
                                                                    // callbacks, handlers and timeout tasks.
                                                                    result?.also { details ->
                                                                        details.descriptions.firstOrNull()?.also { description ->
                                                                            NCPCore.instance.database.run(
                                                                                ProfileSourceSaveAction(controller, profile, source, description, emitter))
                                                                        } ?: emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                                                    }
                                                                    // This block reports this response's
                                                                    // requestEncodeError. The outer block at the end of
                                                                    // run handles the timeout error on its own.
                                                                    error?.also { error ->
                                                                        Logger.log(error)
                                                                        emitter.onError(error)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // This is the error of the SourceGet encode response. It
                                        // is checked after any descriptions stage that the result
                                        // block started.
                                        error?.also { error ->
                                            Logger.log(error)
                                            emitter.onError(error)
                                        }
                                    }
                                }
                            }
                            // On the socket path for the SourceGet, no new UUID is made, so the
                            // frame carries the id the SourceGet already had.
                            NetworkController.RequestType.SOCKET -> {
                                try {
                                    // Encoded with SourceSocketRequestType, the socket counterpart
                                    // of SourceHttpRequestType.
                                    val request = core.json.adapter<RequestModel<*>>(SourceSocketRequestType().type).toJson(
                                        RequestModel(
                                            id,
                                            version,
                                            method,
                                            params
                                        )
                                    )

                                    // This Timer is separate from the one that fired this task.
                                    // The cleanup at the end of run does not touch it; the
                                    // scheduled task receives it instead.
                                    val timer = Timer()

                                    // Same 30,000 ms delay as the descriptions stage.
                                    // ProfileSourceTimeOutTask receives this new timer so it can
                                    // cancel it when it fires.
                                    timer.schedule(
                                        ProfileSourceTimeOutTask(this@sourceRequest, timer,
                                            this, profile, database, controller, emitter),
                                        1000 * 30L
                                    )
                                    // Registered under the SourceGet's existing id before any
                                    // send, so ProfileSourceCallback can match the reply.
                                    requests[id] =
                                        NetworkController.WebSocketRequest(
                                            id,
                                            ByteString.of(
                                                *request.toByteArray()
                                            ),
                                            false,
                                            timer,
                                            ProfileSourceCallback(this, this@sourceRequest, profile, database, controller, emitter)
                                        )

                                    // Same connection check as the descriptions stage: SYNCED or
                                    // CONNECTED sends now, and any other state does not.
                                    if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                                        socket.sendRequest(
                                            requests[id]!!.byteString
                                        )
                                        // sent becomes true only after a successful send. A throw
                                        // from sendRequest lands in the catch with sent still
                                        // false.
                                        requests[id]!!.sent = true
                                        Logger.log(TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                                    } else {
                                        // Otherwise the registered entry stays unsent under the
                                        // SourceGet's id.
                                        requests[id] = requests[id]!!
                                    }
                                } catch (e: Exception) {
                                    // Logged the same way as the other socket catches, here with
                                    // the SourceGet's method name.
                                    Logger.log(TAG, e.message ?: e.toString(), method, true)
                                    // This response has the same shape as the HTTP catch's
                                    // SourceGet error, but it keeps the SourceGet's original id
                                    // because the socket path did not replace it.
                                    ResponseModel<SourceGet.Response>(
                                        method,
                                        id,
                                        version,
                                        null,
                                        EndpointError.requestEncodeError
                                    ).apply {
                                        // From here the descriptions stage repeats the one nested
                                        // in the HTTP catch above, with the same profile, source
                                        // and emitter. A change to one copy needs the same change
                                        // in the other.
                                        result?.also { source ->
                                            DescriptionsGet(
                                                DescriptionsGet.Params(
                                                    language = NCPCore.currentLanguage,
                                                    sourceID = arrayOf(profile.sourceID)
                                                )
                                            ).apply descriptionsRequest@{
                                                // This is the network scope for the second copy of
                                                // the descriptions request. Its fields resolve to
                                                // this DescriptionsGet.
                                                NCPCore.instance.network.apply {
                                                    // type is fixed to SOCKET here too, so the SOCKET
                                                    // branch below is the one taken.
                                                    val type: NetworkController.RequestType = NetworkController.RequestType.SOCKET
                                                    when(type) {
                                                        NetworkController.RequestType.HTTP,
                                                        NetworkController.RequestType.HTTP_AUTH,
                                                        NetworkController.RequestType.HTTP_DEFAULT -> {
                                                            // This HTTP descriptions request is identical to the
                                                            // copy above: a new UUID, DescriptionsRequestToken
                                                            // encoding and ProfileSourceRequestCallback.
                                                            try {
                                                                id = UUID.randomUUID().toString()

                                                                val requestModel = RequestModel(
                                                                    id,
                                                                    version,
                                                                    method,
                                                                    params
                                                                )

                                                                val request = core.json.adapter<RequestModel<*>>(DescriptionsRequestToken().type).toJson(requestModel)

                                                                Logger.log(TAG, "request: $request", false)

                                                                val headers: okhttp3.Headers
                                                                val url: String
                                                                // Same header and URL choice as the other HTTP
                                                                // branches.
                                                                if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                                                                    headers = defaultConfig.getHeaders(false, true)
                                                                    url = defaultConfig.httpUrl
                                                                } else {
                                                                    headers = accountConfig.getHeaders( type == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                                                                    url = accountConfig.httpUrl
                                                                }

                                                                // Posted asynchronously. The reply or failure goes
                                                                // to ProfileSourceRequestCallback together with the
                                                                // source found in the previous stage.
                                                                apiClient.newCall(
                                                                    okhttp3.Request.Builder()
                                                                        .headers(headers)
                                                                        .post(
                                                                            request.toRequestBody("UTF-8".toMediaTypeOrNull())
                                                                        )
                                                                        .url(url)
                                                                        .build()
                                                                ).enqueue(ProfileSourceRequestCallback(this, this@descriptionsRequest, database, controller, profile, source, emitter))
                                                            } catch (e: Exception) {
                                                                // An encode failure here becomes a DescriptionsGet
                                                                // error response instead of leaving run.
                                                                Logger.log("$TAG:encode", e, true)
                                                                ResponseModel<DescriptionsGet.Response>(
                                                                    method,
                                                                    id,
                                                                    version,
                                                                    error = EndpointError.requestEncodeError
                                                                ).apply {
                                                                    // Same first-description rule as the other copies,
                                                                    // with the save going through
                                                                    // NCPCore.instance.database.
                                                                    result?.also { details ->
                                                                        details.descriptions.firstOrNull()?.also { description ->
                                                                            NCPCore.instance.database.run(
                                                                                ProfileSourceSaveAction(controller, profile, source, description, emitter))
                                                                        } ?: emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                                                    }
                                                                    // Reports this stage's requestEncodeError to the
                                                                    // emitter.
                                                                    error?.also { error ->
                                                                        Logger.log(error)
                                                                        emitter.onError(error)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // This socket descriptions request is identical to
                                                        // the copy in the HTTP catch. It keeps the
                                                        // DescriptionsGet's existing id.
                                                        NetworkController.RequestType.SOCKET -> {
                                                            try {
                                                                val request = core.json.adapter<RequestModel<*>>(DescriptionsSocketRequestToken().type).toJson(
                                                                    RequestModel(
                                                                        id,
                                                                        version,
                                                                        method,
                                                                        params
                                                                    )
                                                                )

                                                                // Each descriptions request has its own Timer, so
                                                                // its timeout task can stop that Timer without
                                                                // affecting the others.
                                                                val timer = Timer()

                                                                // ProfileSourceRequestTimeout runs once after 30,000
                                                                // ms and receives this Timer.
                                                                timer.schedule(
                                                                    ProfileSourceRequestTimeout(this@descriptionsRequest, timer, this, database, controller, profile, source, emitter),
                                                                    1000 * 30L
                                                                )
                                                                // Stored under the DescriptionsGet's id with sent
                                                                // false. ProfileSourceResponseHandler gets the same
                                                                // context as the timeout task.
                                                                requests[id] =
                                                                    NetworkController.WebSocketRequest(
                                                                        id,
                                                                        ByteString.of(
                                                                            *request.toByteArray()
                                                                        ),
                                                                        false,
                                                                        timer,
                                                                        ProfileSourceResponseHandler(this@descriptionsRequest, this, database, controller, profile, source, emitter)
                                                                    )

                                                                // The frame goes out only in the SYNCED or CONNECTED
                                                                // state.
                                                                if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                                                                    socket.sendRequest(
                                                                        requests[id]!!.byteString
                                                                    )
                                                                    // Marked sent only after sendRequest returns without
                                                                    // throwing.
                                                                    requests[id]!!.sent = true
                                                                    Logger.log(TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                                                                } else {
                                                                    // When not connected, the entry stays registered and
                                                                    // unsent.
                                                                    requests[id] = requests[id]!!
                                                                }
                                                            } catch (e: Exception) {
                                                                // Logs the message, or toString when it is null,
                                                                // with the DescriptionsGet's method.
                                                                Logger.log(TAG, e.message ?: e.toString(), method, true)
                                                                // Positional error response with null before
                                                                // requestEncodeError.
                                                                ResponseModel<DescriptionsGet.Response>(
                                                                    method,
                                                                    id,
                                                                    version,
                                                                    null,
                                                                    EndpointError.requestEncodeError
                                                                ).apply {
                                                                    // A first description is saved through
                                                                    // ProfileSourceSaveAction; an empty list ends the
                                                                    // stream with descriptionsNotFound.
                                                                    result?.also { details ->
                                                                        details.descriptions.firstOrNull()?.also { description ->
                                                                            NCPCore.instance.database.run(
                                                                                ProfileSourceSaveAction(controller, profile, source, description, emitter))
                                                                        } ?: emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                                                    }
                                                                    // Ends the stream with this stage's encode error.
                                                                    error?.also { error ->
                                                                        Logger.log(error)
                                                                        emitter.onError(error)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Reports the SourceGet encode error after the
                                        // descriptions stage has had its turn.
                                        error?.also { error ->
                                            Logger.log(error)
                                            emitter.onError(error)
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // The requestTimeOutError given at construction makes this block log the error and
            // pass it to emitter.onError after any chained work above.
            error?.also { error ->
                Logger.log(error)
                emitter.onError(error)
            }
        }
        // Cancels the Timer that was passed in and ran this task. Timer.cancel discards any tasks
        // still scheduled on it and does not interrupt this run.
        timer.cancel()
        // This uses the class's request property, because each local JSON request was scoped to
        // its branch. The pending entry is removed by the id of the request that timed out.
        networkController.requests.remove(request.id)
        // Logged at error level through android.util.Log with the network controller's TAG,
        // whatever happened to the response above.
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
