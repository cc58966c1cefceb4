package nexus.chat

import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nexus.chat.methods.chat.GetChannel
import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.chat.models.ChannelMemberObject
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicAccount
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString.Companion.toByteString

/**
 * Issues channel lookups and recipient lists over NetworkController; each Observable subscribes on
 * the io scheduler and delivers on the Android main thread.
 */
class ChannelController : AnyController() {
	fun requestGetChannels(channelIds: Array<String>): Observable<Array<PublicChannel>> {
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

			val reqType: Type = object : TypeToken<RequestModel<GetChannel.Params>>() {}.type

			// Fixed to SOCKET, so the when below takes the SOCKET branch.
			val requestType = NetworkController.RequestType.SOCKET
			// Seconds; Timer.schedule takes milliseconds, so the delay is timeOut * 1000.
			val timeOut = 30L
			when (requestType) {
				NetworkController.RequestType.HTTP,
				NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
					try {
						// The HTTP path gives the request a fresh UUID before encoding, so the
						// encoded id matches the one copied into any error model below.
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
						// HTTP_DEFAULT uses the default config without auth; the other HTTP types
						// use the account config, with auth only for HTTP_AUTH, and pass the
						// default config's apiKey.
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
								// result is built with a null result here, so only the error
								// branch below runs, and it only logs.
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
									// A missing body throws here and is handled by the catch below
									// as a decode error.
									val body = response.body!!.string()
									// TypeToken keeps the generic argument at runtime, so the
									// adapter decodes the nested Response rather than a raw map.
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
						timer.schedule(object : TimerTask() {
							override fun run() {
								// Fires after timeOut * 1000 ms (30 * 1000 = 30000 ms) and drops
								// the pending entry for req.id from network.requests.
								network.requests.remove(req.id)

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
								}
							}
						}, timeOut * 1000)
						// The reply for req.id is passed to this callback as a raw JSON string;
						// the timer is stored with the request.
						val wsRequest = NetworkController.WebSocketRequest(
							req.id,
							encoded.toByteArray().toByteString(),
							sent = false,
							timer = timer
						) { data: String ->


							try {
								val typ: Type = object : TypeToken<ResponseModel<GetChannel.Response?>?>() {}.type
								val result = network.core.json
									.adapter<ResponseModel<GetChannel.Response>>(typ)
									.fromJson(data)

								if (result?.result != null) {
									emitter.onNext((result.result as GetChannel.Response).channels)
									emitter.onComplete()
								}
								if (result?.error != null) {
									Logger.log(result.error!!)
								}
							} catch (ex: Exception) {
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
								}
							}
						}
						// The request is registered before the connection check, so a request made
						// while offline stays queued in network.requests with sent = false.
						network.requests[req.id] = wsRequest
						// Only SYNCED or CONNECTED sends right away; any other state returns here
						// and leaves the request pending under req.id.
						if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
							network.requests[req.id] = wsRequest
							return@create
						}
						network.socket.sendRequest(wsRequest.byteString)
						// sent flips to true only after sendRequest returns; if sendRequest
						// throws, the catch below runs and sent stays false.
						wsRequest.sent = true
						network.requests[req.id] = wsRequest
						Logger.log(
							network.TAG,
							"sendRequest: $encoded",
							false,
							Logger.LogType.Debug
						)
					} catch (ex: Exception) {
						// This catch covers both encoding and sendRequest failures.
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
						}
					}
				}

			}
		}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
	}


	/**
	 * channelId and offset go unchanged into GetRecipientsOfChannel.Params; members are emitted
	 * once the matching accounts are loaded.
	 */
	fun requestGetRecipients(channelId : String, offset : Int): Observable<List<ChannelMemberObject>> {
		return Observable.create<List<ChannelMemberObject>> { emitter ->
            val controller = this
            requestGetRecipientsEmit(channelId, offset, controller, emitter)
		}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
	}

    // Pairs each loaded account with its recipient entry and emits the resulting members
    private class RecipientsAccountsConsumer(val resp : GetRecipientsOfChannel.Response, val emitter: ObservableEmitter<List<ChannelMemberObject>>) : Consumer<Array<PublicAccount>> {
        /**
         * Output order follows accounts, not recipients; an account with no recipient of the same
         * accountID is dropped. Example: accounts [A, B, C] with recipients for A and C give
         * [A+recA, C+recC].
         */
        override fun accept(accounts: Array<PublicAccount>) {
            val rec = accounts.mapNotNull {
                val account = it
                // If several recipients share an accountID, the first one is paired.
                val recipient = resp.recipients.firstOrNull { r -> r.accountID == account.accountId }
                if (recipient != null) {
                    return@mapNotNull ChannelMemberObject(account, recipient)
                } else {
                    return@mapNotNull null
                }
            }.toMutableList()
            // Each call emits one list and does not complete the emitter.
            emitter.onNext(rec)
        }
    }


	/**
	 * Both the HTTP and socket paths end in the same two steps: collect the recipients' account
	 * IDs, then load those accounts and pair them in RecipientsAccountsConsumer.
	 */
	private fun requestGetRecipientsEmit(
        channelId: String,
        offset: Int,
        controller: ChannelController,
        emitter: ObservableEmitter<List<ChannelMemberObject>>
    ) {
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
								// Account IDs keep the recipients' order and may repeat if the
								// server repeats a recipient.
								val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
							}
							if (result.error != null) {
								Logger.log(result.error!!)
                                // tryOnError does not throw if the downstream is already disposed
                                // or terminated; it returns false and the error is dropped.
                                emitter.tryOnError(result.error!!)
							}
						}

						override fun onResponse(call: Call, response: Response) {
							try {
								// A missing body throws here and is reported through the catch
								// below as decodeResponseError.
								val body = response.body!!.string()
								val typ: Type = object : TypeToken<ResponseModel<GetRecipientsOfChannel.Response?>?>() {}.type
								val result = network.core.json
									.adapter<ResponseModel<GetRecipientsOfChannel.Response>>(typ).fromJson(body)

								if (result?.result != null) {
									val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                    getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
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
                                    getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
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
                        getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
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
					timer.schedule(object : TimerTask() {
						override fun run() {
							// Removing the entry here means a reply that arrives after 30000 ms is
							// no longer matched to this request.
							network.requests.remove(req.id)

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
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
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
						timer = timer
					) { data: String ->


						try {
							val typ: Type = object : TypeToken<ResponseModel<GetRecipientsOfChannel.Response?>?>() {}.type
							val result = network.core.json
								.adapter<ResponseModel<GetRecipientsOfChannel.Response>>(typ)
								.fromJson(data)

							if (result?.result != null) {
								val rec = (result.result as GetRecipientsOfChannel.Response).recipients.map { re -> re.accountID }.toTypedArray()
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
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
                                getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
							}
							if (result.error != null) {
								Logger.log(result.error!!)
                                emitter.tryOnError(result.error!!)
							}
						}
					}
					// Registered before the connection check, so the request waits in
					// network.requests with sent = false when not SYNCED or CONNECTED.
					network.requests[req.id] = wsRequest
					if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
						network.requests[req.id] = wsRequest
						// Leaves the helper with the request still pending; nothing is emitted
						// until a reply or the timer arrives.
						return@requestGetRecipientsEmit
					}
					network.socket.sendRequest(wsRequest.byteString)
					// sent is set only after sendRequest returns; a throw from sendRequest goes to
					// the catch below with sent still false.
					wsRequest.sent = true
					network.requests[req.id] = wsRequest
					Logger.log(
						network.TAG,
						"sendRequest: $encoded",
						false,
						Logger.LogType.Debug
					)
				} catch (ex: Exception) {
					// This catch covers both encoding and sendRequest failures, and reports them
					// as requestEncodeError.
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
                        getAccount(controller.core).getAccounts(rec).subscribe(RecipientsAccountsConsumer((result.result as GetRecipientsOfChannel.Response), emitter))
					}
					if (result.error != null) {
						Logger.log(result.error!!)
                        emitter.tryOnError(result.error!!)
					}
				}
			}
		}
	}
}
