package nexus.billing

import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

// Voice mail requests: each is sent over HTTP or the socket and suspends until the reply arrives.
class BillingController: AnyController() {

	/**
	 * Removes one voice mail by id, waiting up to 30 seconds for a socket reply. Returns null if
	 * the request cannot be encoded.
	 */
	suspend fun requestRemoveVoiceMail(id: String): RemoveVoiceMail.Response? {
		return suspendCancellableCoroutine { obs ->
			val params = RemoveVoiceMail.Params(
				id = id
			)
			val req = RemoveVoiceMail(params)
			val network = core.network
			// The transport is fixed here, so only the SOCKET branch runs. The HTTP branch is kept
			// for the other request types.
			val request = NetworkController.RequestType.SOCKET
			val timeout = 30L
			when(request) {
				NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT-> {
					try {
						// HTTP requests get a fresh UUID as their id. The socket branch keeps the
						// id the request object was built with.
						req.id = UUID.randomUUID().toString()
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = removeVoiceMailRequestType()
						val endpoint = network.core.json.adapter<RequestModel<RemoveVoiceMail.Params>>(typ.type).toJson(requestObj)
						Logger.log(network.TAG, "request: $endpoint", false)
						val headers: Headers
						val httpUrl: String
						if(request == NetworkController.RequestType.HTTP_DEFAULT){
							headers = network.defaultConfig.getHeaders(false, true)
							httpUrl = network.defaultConfig.httpUrl
						} else{
							headers = network.accountConfig.getHeaders(request == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
							httpUrl = network.accountConfig.httpUrl
						}
						val call = network.apiClient.newCall(Request.Builder()
							.headers(headers)
							.post(RequestBody.create(MediaType.parse("UTF-8"), endpoint))
							.url(httpUrl)
							.build())
						call.enqueue(req.removeVoiceMailCallback(network,req,obs))
					} catch (ex: Exception) {
						Logger.log(network.TAG + ":encode", ex, true)
						val err = ResponseModel<RemoveVoiceMail.Response>(req.method, req.id,req.version, error = EndpointError.requestEncodeError)
						// The error model has no result and a set error, so the caller is resumed
						// with null rather than an exception.
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
				NetworkController.RequestType.SOCKET -> {
					try {
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = removeVoiceMailRequestType()
						val endpoint = network.core.json.adapter<RequestModel<RemoveVoiceMail.Params>>(typ.type).toJson(
							requestObj
						)
						val timer = Timer()
						val task = req.removeVoiceMailTimeout(req, timer, network, obs)
						// The delay is in milliseconds: 1000 * 30 = 30000 ms.
						timer.schedule(task, 1000 * timeout)
						val webRequest = NetworkController.WebSocketRequest(
							req.id,
							ByteString.of(*endpoint.toByteArray()),
							false,
							timer,
							req.removeVoiceMailHandler(req, network, obs)
						)
						// The request is registered under its id before anything is sent, so the
						// entry already exists when the reply comes back.
						network.requests[req.id] = webRequest
						// When the socket is neither SYNCED nor CONNECTED, the request stays
						// registered with sent = false and the coroutine stays suspended. The
						// timer is already scheduled either way.
						if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
							network.requests[req.id] = webRequest
							return@suspendCancellableCoroutine
						}
						network.socket.sendRequest(webRequest.byteString)
						// Sent is set only after sendRequest returns. If the send throws, the flag
						// stays false and the catch resumes the caller with null.
						webRequest.sent = true
						network.requests[req.id] = webRequest
						Logger.log(network.TAG, "sendRequest: $endpoint", false, Logger.LogType.Debug)
					} catch (ex: Exception) {
						Logger.log(
							network.TAG,
							ex.message ?: ex.toString(),
							req.method,
							true
						)
						val err = ResponseModel<RemoveVoiceMail.Response>(req.method, req.id,req.version, null, EndpointError.requestEncodeError)
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
			}
		}
	}

	/**
	 * Fetches voice mail with no parameters, waiting up to 15 seconds for a socket reply. Returns
	 * null if the request cannot be encoded.
	 */
	suspend fun requestGetVoiceMail(): GetVoiceMail.Response? {
		return suspendCancellableCoroutine { obs ->
			val params = GetVoiceMail.Params(

			)
			val req = GetVoiceMail(params)
			val network = core.network
			val request = NetworkController.RequestType.SOCKET
			val timeout = 15L
			when(request) {
				NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT-> {
					try {
						req.id = UUID.randomUUID().toString()
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = getVoiceMailRequestType()
						val endpoint = network.core.json.adapter<RequestModel<GetVoiceMail.Params>>(typ.type).toJson(requestObj)
						Logger.log(network.TAG, "request: $endpoint", false)
						val headers: Headers
						val httpUrl: String
						if(request == NetworkController.RequestType.HTTP_DEFAULT){
							headers = network.defaultConfig.getHeaders(false, true)
							httpUrl = network.defaultConfig.httpUrl
						} else{
							headers = network.accountConfig.getHeaders(request == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
							httpUrl = network.accountConfig.httpUrl
						}
						val call = network.apiClient.newCall(Request.Builder()
							.headers(headers)
							.post(RequestBody.create(MediaType.parse("UTF-8"), endpoint))
							.url(httpUrl)
							.build())
						call.enqueue(req.getVoiceMailCallback(network,req,obs))
					} catch (ex: Exception) {
						Logger.log(network.TAG + ":encode", ex, true)
						val err = ResponseModel<GetVoiceMail.Response>(req.method, req.id,req.version, error = EndpointError.requestEncodeError)
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
				NetworkController.RequestType.SOCKET -> {
					try {
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = getVoiceMailRequestType()
						val endpoint = network.core.json.adapter<RequestModel<GetVoiceMail.Params>>(typ.type).toJson(
							requestObj
						)
						val timer = Timer()
						val task = req.getVoiceMailTimeout(req, timer, network, obs)
						// The delay is in milliseconds: 1000 * 15 = 15000 ms.
						timer.schedule(task, 1000 * timeout)
						val webRequest = NetworkController.WebSocketRequest(
							req.id,
							ByteString.of(*endpoint.toByteArray()),
							false,
							timer,
							req.getVoiceMailHandler(req, network, obs)
						)
						// As with removal, the request is registered before sending, and it stays
						// unsent while the socket is not connected.
						network.requests[req.id] = webRequest
						if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
							network.requests[req.id] = webRequest
							return@suspendCancellableCoroutine
						}
						network.socket.sendRequest(webRequest.byteString)
						webRequest.sent = true
						network.requests[req.id] = webRequest
						Logger.log(network.TAG, "sendRequest: $endpoint", false, Logger.LogType.Debug)
					} catch (ex: Exception) {
						Logger.log(
							network.TAG,
							ex.message ?: ex.toString(),
							req.method,
							true
						)
						val err = ResponseModel<GetVoiceMail.Response>(req.method, req.id,req.version, null, EndpointError.requestEncodeError)
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
			}
		}
	}


}
