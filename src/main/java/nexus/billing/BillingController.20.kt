package nexus.billing

import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Wraps billing requests as suspend calls. Each one returns the decoded response, or null when the
 * request cannot be encoded.
 */
class BillingController : AnyController() {

    /**
     * Request sets voice mail.
     *
     * @param profilePlanId   An ID of the profile plan.
     * @param profilePlanServiceId   An ID of the profile plan service.
     * @param id   An ID for voice mail to set.
     *
     * @return the response, or null on error
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun requestSetVoiceMail(
        profilePlanId: String,
        profilePlanServiceId: String,
        id: String
    ): ProfilePlanServiceVoiceMailSet.Response? {
        // obs is handed to the timer task and the socket handler, which complete the call from
        // their own threads. This block itself resumes only when building the request throws.
        return suspendCancellableCoroutine { obs ->
            //Build request
            val params = ProfilePlanServiceVoiceMailSet.Params(profilePlanId, profilePlanServiceId, id)
            val req = ProfilePlanServiceVoiceMailSet(params)
            //Sent over the socket, with a timeout in seconds
            val type = NetworkController.RequestType.SOCKET
            // The timeout is in seconds and is scaled to milliseconds when the timer is scheduled.
            // For example, 30 becomes 30000 ms.
            val timeOut = 30L
            when (type) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        val json = core.network.core.json.adapter(SetVoiceMailHttpType().type).toJson(request)
                        Logger.log(core.network.TAG, "request: $json", false)
                        val headers = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.getHeaders(false, true)
                        else
                            core.network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                        val endpoint = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.httpUrl
                        else
                            core.network.accountConfig.httpUrl
                        val httpRequest = Request.Builder().headers(headers)
                            .post(RequestBody.create(MediaType.parse("UTF-8"), json))
                            .url(endpoint)
                            .build()
                        val call = core.network.apiClient.newCall(httpRequest)
                        call.enqueue(SetVoiceMailCallback(core.network, req, this@BillingController, obs, profilePlanId, profilePlanServiceId))
                    }
                    catch (e : Exception){
                        Logger.log(core.network.TAG + ":encode", e, true)
                        val response = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = (response.result as ProfilePlanServiceVoiceMailSet.Response?)
                        if (responseResult != null) {
                            core.database.run(SetVoiceMailDatabaseAction(profilePlanId, responseResult, this@BillingController, profilePlanServiceId))
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
                // The request is registered under req.id before anything is sent, so the entry
                // exists even if the socket is not ready.
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        val json = core.network.core.json.adapter(SetVoiceMailSocketType().type).toJson(request)
                        // Each call gets its own Timer. It is scheduled before the request is
                        // stored and before any send, so the timeout runs whether or not the send
                        // happens now.
                        val timer = Timer()
                        //Add a timeer for this request
                        timer.schedule(SetVoiceMailTimerTask(req, timer, core.network, this@BillingController, obs, profilePlanId, profilePlanServiceId), 1000 * timeOut)
                        //Add the request
                        val pr = NetworkController.WebSocketRequest(req.id, ByteString.of(*json.toByteArray()), false, timer, SetVoiceMailSocketHandler(req, core.network, this@BillingController, obs, profilePlanId, profilePlanServiceId))
                        //Try and send
                        core.network.requests[req.id] = pr
                        // It is sent only while the connection is SYNCED or CONNECTED. In any
                        // other state the entry stays in requests with sent = false.
                        if(core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(pr.byteString)
                            // sent is set only after sendRequest returns. If sendRequest throws,
                            // the flag stays false and control passes to the catch below.
                            pr.sent = true
                            core.network.requests[req.id] = pr
                            Logger.log(core.network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            core.network.requests[req.id] = pr
                        }
                    }
                    catch (e : Exception){
                        // This catch covers failures from serializing, scheduling or sending. The
                        // timer scheduled above is not touched here.
                        Logger.log(core.network.TAG, (e.message ?: e.toString()), req.method, true)
                        // The result is passed as null with requestEncodeError, so the caller is
                        // resumed with null.
                        val response = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = (response.result as ProfilePlanServiceVoiceMailSet.Response?)
                        if (responseResult != null) {
                            // On the set path a result is also written through the database action
                            // before the caller is resumed.
                            core.database.run(SetVoiceMailDatabaseAction(profilePlanId, responseResult, this@BillingController, profilePlanServiceId))
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
            }
        }
    }

    /**
     * Request adds voice mail.
     *
     * @param fileId   A file ID of the voice mail.
     * @param name   A name of the voice mail to create.
     *
     * @return the response, or null on error
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun requestAddVoiceMail(
        fileId: String,
        name: String
    ): AddVoiceMail.Response? {
        return suspendCancellableCoroutine { obs ->
            //Build request
            val params = AddVoiceMail.Params(fileId, name)
            // This follows the same flow as requestSetVoiceMail. The difference is that no profile
            // plan IDs are carried and no database action runs on a result.
            val req = AddVoiceMail(params)
            //Sent over the socket, with a timeout in seconds
            val type = NetworkController.RequestType.SOCKET
            // The timeout is in seconds and is scaled to milliseconds when the timer is scheduled.
            // For example, 30 becomes 30000 ms.
            val timeOut = 30L
            when (type) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        val json = core.network.core.json.adapter(AddVoiceMailHttpType().type).toJson(request)
                        Logger.log(core.network.TAG, "request: $json", false)
                        val headers = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.getHeaders(false, true)
                        else
                            core.network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                        val endpoint = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.httpUrl
                        else
                            core.network.accountConfig.httpUrl
                        val httpRequest = Request.Builder().headers(headers)
                            .post(RequestBody.create(MediaType.parse("UTF-8"), json))
                            .url(endpoint)
                            .build()
                        val call = core.network.apiClient.newCall(httpRequest)
                        call.enqueue(AddVoiceMailCallback(core.network, req, obs))
                    }
                    catch (e : Exception){
                        Logger.log(core.network.TAG + ":encode", e, true)
                        val response = ResponseModel<AddVoiceMail.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = (response.result as AddVoiceMail.Response?)
                        if (responseResult != null) {
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
                // The request is registered under req.id before anything is sent, so the entry
                // exists even if the socket is not ready.
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        val json = core.network.core.json.adapter(AddVoiceMailSocketType().type).toJson(request)
                        // Each call gets its own Timer. It is scheduled before the request is
                        // stored and before any send, so the timeout runs whether or not the send
                        // happens now.
                        val timer = Timer()
                        //Add a timeer for this request
                        timer.schedule(AddVoiceMailTimerTask(req, timer, core.network, obs), 1000 * timeOut)
                        //Add the request
                        val pr = NetworkController.WebSocketRequest(req.id, ByteString.of(*json.toByteArray()), false, timer, AddVoiceMailSocketHandler(req, core.network, obs))
                        //Try and send
                        core.network.requests[req.id] = pr
                        // It is sent only while the connection is SYNCED or CONNECTED. In any
                        // other state the entry stays in requests with sent = false.
                        if(core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(pr.byteString)
                            // sent is set only after sendRequest returns. If sendRequest throws,
                            // the flag stays false and control passes to the catch below.
                            pr.sent = true
                            core.network.requests[req.id] = pr
                            Logger.log(core.network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            core.network.requests[req.id] = pr
                        }
                    }
                    catch (e : Exception){
                        Logger.log(core.network.TAG, (e.message ?: e.toString()), req.method, true)
                        // The result is passed as null with requestEncodeError, so the caller is
                        // resumed with null.
                        val response = ResponseModel<AddVoiceMail.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = (response.result as AddVoiceMail.Response?)
                        if (responseResult != null) {
                            // Unlike the set path, a result here goes straight back to the caller
                            // with nothing written to the database.
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
            }
        }
    }
}
