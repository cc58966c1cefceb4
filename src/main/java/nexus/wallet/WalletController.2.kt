package nexus.wallet

import com.jakewharton.rxrelay3.PublishRelay
import com.squareup.moshi.Types
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeoutException
import kotlin.text.Charsets
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.wallet.common.Intent
import nexus.wallet.common.Transaction
import nexus.wallet.methods.intent.source.IntentSourceRegister
import nexus.wallet.methods.intent.transfer.IntentTransferAccept
import nexus.wallet.methods.notify.TransactionUpdateNotify
import nexus.wallet.models.TransactionObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

class WalletController : AnyController() {
    /**
     * A PublishRelay never terminates, and it delivers only to current subscribers. Updates that
     * arrive before someone subscribes are not replayed.
     */
    private var transactionUpdateEvent: PublishRelay<TransactionObject> = PublishRelay.create()
	
    internal fun transactionUpdate(params: TransactionUpdateNotify.Params) {
        // saveTransaction gets a one-element array. If it returns nothing, firstOrNull gives null
        // and no update event is published.
        val nData = this.saveTransaction(arrayOf<Transaction>(params)).firstOrNull()
        nData?.apply { transactionUpdateEvent.accept(this) }
    }
	fun requestIntentSourceRegister (sourceID: String, currency: Currency): Observable<Intent> {
		// Each subscription runs this block again, so every subscriber builds and sends its own
		// request. subscribeOn moves the encoding and sending onto the io scheduler. Results,
		// errors and timeouts are delivered on the main thread.
		val observable: Observable<Intent> =  Observable.create<Intent> {
			// create the request model
			val params = IntentSourceRegister.Params(sourceID, currency)
			val req = IntentSourceRegister(params)

			//encode/send request
			val network = NCPCore.instance.network
			val requestType = NetworkController.RequestType.SOCKET
			val timeOut = 30L

			// determine what type of request we are sending
			when (requestType) {
				NetworkController.RequestType.HTTP,
				NetworkController.RequestType.HTTP_AUTH,
				NetworkController.RequestType.HTTP_DEFAULT -> {
					try {
						// create random request ID
						req.id = UUID.randomUUID().toString()
						
						// encode the request model
						val requestModel = RequestModel(req.id!!, req.version!!, req.method!!, req.params!!)
						// This builds RequestModel<IntentSourceRegister.Params> so that Moshi
						// encodes params with their concrete fields instead of as a raw type.
						var reqObj: Type = requestModelType(IntentSourceRegister.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						Logger.log(network.TAG, "request: $requestJson", false)

						val headers: Headers
						val url: String
						if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
							headers = network.defaultConfig.getHeaders(false, true)
							url = network.defaultConfig.getHttpUrl()
						} else {
							headers = network.accountConfig.getHeaders(
								false || requestType == NetworkController.RequestType.HTTP_AUTH,
								true,
								network.defaultConfig.apiKey
							)
							url = network.accountConfig.getHttpUrl()
						}

						// build the httpRequest
						val httpRequest = Request.Builder()
							.headers(headers)
							.post(RequestBody.create(MediaType.parse("UTF-8"), requestJson))
							.url(url)
							.build()

						// send the httpRequest
						network.apiClient.newCall(httpRequest).enqueue(httpCallback(network, responseModelType(IntentSourceRegister.Response::class.java), it))

					} catch (ex: Exception) {
						Logger.log("${network.TAG}:encode", ex, true)

						// build a response carrying the encode error
						val err = EndpointError.requestEncodeError
						// The result passed here is null, so the cast below yields null. Only the
						// error branch emits, and it always emits requestEncodeError.
						val nilResultResponse = ResponseModel<Any>(req.method!!, req.id, req.version!!, null, err)

						val resp = nilResultResponse.result as IntentSourceRegister.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val tmpErr = nilResultResponse.error
						if(tmpErr != null) {
							Logger.log(tmpErr)
							it.tryOnError(tmpErr)
						}
					}
				}
				
				NetworkController.RequestType.SOCKET -> {
					try {
						// encode the request model
						val requestModel = RequestModel(req.id!!, req.version!!, req.method!!, req.params!!)
						// This is the same parameterized request type as in the http branch. The
						// socket callback decodes with
						// ResponseModel<IntentSourceRegister.Response>.
						var reqObj: Type = requestModelType(IntentSourceRegister.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						// the request is sent right away only while the socket is connected or synced,
						// otherwise it just waits in the queue
						// a timer fails the request if no response arrives in time
						val timeOutTimer = Timer()
						// The delay is in milliseconds, so 1000 * 30 gives a 30,000 ms timeout.
						// The timer starts before the request is queued, so time spent waiting for
						// a connection counts against the same 30 seconds.
						timeOutTimer.schedule(socketTimeoutTask(req, timeOutTimer, network, it), 1000 * timeOut)
						val request = NetworkController.WebSocketRequest(
							req.id!!,
							ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
							sent = false,
							timeOutTimer,
							socketCallback(network, responseModelType(IntentSourceRegister.Response::class.java), it)
						)

						// add the request to the queue
						network.requests[req.id!!] = request

						// In any other state the request stays queued with sent = false and only
						// its timer is running.
						if((network.currentState == NetworkController.ConnectionState.SYNCED) || (network.currentState == NetworkController.ConnectionState.CONNECTED)) {
							network.socket.sendRequest(request.byteString)
							// The flag is set on the same object that is stored in the queue,
							// after sendRequest returns. If sendRequest throws, the entry stays
							// queued with sent = false, and the catch below also reports an encode
							// error.
							request.sent = true
							network.requests[req.id!!] = request
							Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
						} else {
							network.requests[req.id!!] = request
						}
					} catch (ex: Exception) {
						Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

						// build a response carrying the encode error
						val err = EndpointError.requestEncodeError
						val nilResultResponse = ResponseModel<Any>(req.method!!, req.id, req.version!!, null, err)

						val resp = nilResultResponse.result as IntentSourceRegister.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val tmpErr = nilResultResponse.error
						if(tmpErr != null) {
							Logger.log(tmpErr)
							it.tryOnError(tmpErr)
						}
					}
				}

				else -> {}
			}
		}
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())

		return observable
	}

	fun requestIntentTransferAccept (transferID: String, profileSourceID: String): Observable<Intent> {
		val observable: Observable<Intent> =  Observable.create<Intent> {
			// create the request model
			val params = IntentTransferAccept.Params(transferID, profileSourceID)
			val req = IntentTransferAccept(params)

			//encode/send request
			val network = NCPCore.instance.network
			val requestType = NetworkController.RequestType.SOCKET
			val timeOut = 30L

			// determine what type of request we are sending
			when (requestType) {
				NetworkController.RequestType.HTTP,
				NetworkController.RequestType.HTTP_AUTH,
				NetworkController.RequestType.HTTP_DEFAULT -> {
					try {
						// create random request ID
						req.id = UUID.randomUUID().toString()
						
						// encode the request model
						val requestModel = RequestModel(req.id!!, req.version!!, req.method!!, req.params!!)
						var reqObj: Type = requestModelType(IntentTransferAccept.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						Logger.log(network.TAG, "request: $requestJson", false)

						val headers: Headers
						val url: String
						if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
							headers = network.defaultConfig.getHeaders(false, true)
							url = network.defaultConfig.getHttpUrl()
						} else {
							headers = network.accountConfig.getHeaders(
								false || requestType == NetworkController.RequestType.HTTP_AUTH,
								true,
								network.defaultConfig.apiKey
							)
							url = network.accountConfig.getHttpUrl()
						}

						// build the httpRequest
						val httpRequest = Request.Builder()
							.headers(headers)
							.post(RequestBody.create(MediaType.parse("UTF-8"), requestJson))
							.url(url)
							.build()

						// send the httpRequest
						network.apiClient.newCall(httpRequest).enqueue(httpCallback(network, responseModelType(IntentTransferAccept.Response::class.java), it))

					} catch (ex: Exception) {
						Logger.log("${network.TAG}:encode", ex, true)

						// build a response carrying the encode error
						val err = EndpointError.requestEncodeError
						val nilResultResponse = ResponseModel<Any>(req.method!!, req.id, req.version!!, null, err)

						val resp = nilResultResponse.result as IntentTransferAccept.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val tmpErr = nilResultResponse.error
						if(tmpErr != null) {
							Logger.log(tmpErr)
							it.tryOnError(tmpErr)
						}
					}
				}
				
				NetworkController.RequestType.SOCKET -> {
					try {
						// encode the request model
						val requestModel = RequestModel(req.id!!, req.version!!, req.method!!, req.params!!)
						var reqObj: Type = requestModelType(IntentTransferAccept.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						// the request is sent right away only while the socket is connected or synced,
						// otherwise it just waits in the queue
						// a timer fails the request if no response arrives in time
						val timeOutTimer = Timer()
						timeOutTimer.schedule(socketTimeoutTask(req, timeOutTimer, network, it), 1000 * timeOut)
						val request = NetworkController.WebSocketRequest(
							req.id!!,
							ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
							sent = false,
							timeOutTimer,
							socketCallback(network, responseModelType(IntentTransferAccept.Response::class.java), it)
						)

						// add the request to the queue
						network.requests[req.id!!] = request

						if((network.currentState == NetworkController.ConnectionState.SYNCED) || (network.currentState == NetworkController.ConnectionState.CONNECTED)) {
							network.socket.sendRequest(request.byteString)
							request.sent = true
							network.requests[req.id!!] = request
							Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
						} else {
							network.requests[req.id!!] = request
						}
					} catch (ex: Exception) {
						Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

						// build a response carrying the encode error
						val err = EndpointError.requestEncodeError
						val nilResultResponse = ResponseModel<Any>(req.method!!, req.id, req.version!!, null, err)

						val resp = nilResultResponse.result as IntentTransferAccept.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val tmpErr = nilResultResponse.error
						if(tmpErr != null) {
							Logger.log(tmpErr)
							it.tryOnError(tmpErr)
						}
					}
				}

				else -> {}
			}
		}
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())

		return observable
	}

	// Moshi type of the request model carrying the given params class
	private fun requestModelType(paramsClass: Class<*>): Type =
		Types.newParameterizedType(RequestModel::class.java, paramsClass)

	// Moshi type of the response model carrying the given result class
	private fun responseModelType(resultClass: Class<*>): Type =
		Types.newParameterizedType(ResponseModel::class.java, resultClass)

	// decodes a response and passes its result or error on to the emitter
	private fun handleResponse(network: NetworkController, responseType: Type, json: String, emitter: ObservableEmitter<Intent>) {
		val response = try {
			// A malformed body or a type mismatch fails the stream with the decoding exception
			// instead of letting it escape into the network callback.
			network.core.json.adapter<ResponseModel<*>>(responseType).fromJson(json)
		} catch (ex: Exception) {
			Logger.log("${network.TAG}:decode", ex, true)
			emitter.tryOnError(ex)
			return
		}
		// Moshi returns null for a body that is the JSON literal null. This is reported as an
		// IOException rather than left as a stream that never ends.
		if (response == null) {
			emitter.tryOnError(IOException("empty response"))
			return
		}

		// A response can carry both a result and an error. When the result is present, onComplete
		// runs first, and the later tryOnError is then ignored. The error reaches the subscriber
		// only when the result is null.
		val resp = response.result as Intent?
		if(resp != null) {
			emitter.onNext(resp)
			emitter.onComplete()
		}

		val tmpErr = response.error
		if(tmpErr != null) {
			Logger.log(tmpErr)
			emitter.tryOnError(tmpErr)
		}
	}

	// hands the body of an http response to the emitter
	private fun httpCallback(network: NetworkController, responseType: Type, emitter: ObservableEmitter<Intent>): Callback =
		object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				Logger.log("${network.TAG}:http", e, true)
				emitter.tryOnError(e)
			}

			override fun onResponse(call: Call, response: Response) {
				// string() reads the whole body and closes it. A missing body fails the stream.
				// Any body that is present goes to decoding whatever the HTTP status is.
				val json = response.body()?.string()
				if (json == null) {
					emitter.tryOnError(IOException("empty response body"))
					return
				}
				handleResponse(network, responseType, json, emitter)
			}
		}

	// hands a socket response to the emitter
	private fun socketCallback(network: NetworkController, responseType: Type, emitter: ObservableEmitter<Intent>): (String) -> Unit =
		{ json -> handleResponse(network, responseType, json, emitter) }

	// fails a socket request that got no response before its timer ran out
	private fun socketTimeoutTask(req: EndpointRequestType<*, *>, timer: Timer, network: NetworkController, emitter: ObservableEmitter<Intent>): TimerTask =
		object : TimerTask() {
			override fun run() {
				// Cancelling the timer ends its background thread, because each request gets its
				// own Timer. Removing the entry drops the request from the queue whether or not it
				// was sent.
				timer.cancel()
				// req.id!! throws if the id is null. The throw happens on the timer thread, after
				// the timer has already been cancelled, so the emitter would then never be failed.
				network.requests.remove(req.id!!)
				// tryOnError does nothing once the emitter is disposed or terminated. So a timeout
				// that fires after a response has already completed the stream is dropped rather
				// than reported as an undeliverable error.
				emitter.tryOnError(TimeoutException("${req.method} timed out"))
			}
		}
}
