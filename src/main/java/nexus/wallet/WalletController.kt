/*
 * Connects the wallet screens to the server and the local database. Each public request method
 * returns an RxJava Observable whose create body runs again on the io scheduler for every
 * subscription, and whose values arrive on the Android main thread; a few fire-and-forget methods
 * launch IO coroutines instead. Socket requests built inline share one pattern: the request model
 * is encoded to JSON, a java.util.Timer is armed with a thirty-second timeout task, and a
 * WebSocketRequest holding the bytes, timer and completion is stored in network.requests under the
 * request id, then sent at once only while the connection is SYNCED or CONNECTED. Notifications
 * subscribed in init flow into saveProfile, saveProfileSources and saveTransaction, which write
 * the database and publish changes on the PublishRelay fields. Subscriptions this class starts for
 * itself are kept in bag.
 */
package nexus.wallet

import android.text.format.DateUtils
import com.bloomberg.selekt.android.SQLiteDatabase
import com.fasterxml.jackson.core.type.TypeReference
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay3.PublishRelay
import com.squareup.moshi.Types
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeoutException
import kotlin.Pair
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.NetworkController.RequestType.HTTP
import nexus.core.controllers.NetworkController.RequestType.HTTP_AUTH
import nexus.core.controllers.NetworkController.RequestType.HTTP_DEFAULT
import nexus.core.controllers.NetworkController.RequestType.SOCKET
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.Logger.Companion.log
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType.Delete
import nexus.core.util.NotifyType.Update
import nexus.wallet.common.Amount
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Intent
import nexus.wallet.common.Profile
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Source
import nexus.wallet.common.Transaction
import nexus.wallet.common.Transfer
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.intent.IntentGet
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup
import nexus.wallet.methods.intent.source.IntentSourceRegister
import nexus.wallet.methods.intent.transfer.IntentTransferAccept
import nexus.wallet.methods.intent.transfer.IntentTransferCancel
import nexus.wallet.methods.intent.transfer.IntentTransferReject
import nexus.wallet.methods.intent.transfer.IntentTransferRequest
import nexus.wallet.methods.intent.transfer.IntentTransferSend
import nexus.wallet.methods.notify.IntentUpdateNotify
import nexus.wallet.methods.notify.ProfileSourceUpdateNotify
import nexus.wallet.methods.notify.ProfileUpdateNotify
import nexus.wallet.methods.notify.SourceUpdateNotify
import nexus.wallet.methods.notify.TransactionUpdateNotify
import nexus.wallet.methods.notify.TransferUpdateNotify
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.methods.source.SourceGetAll
import nexus.wallet.methods.transaction.TransactionGetAll
import nexus.wallet.methods.transfer.TransferGet
import nexus.wallet.methods.validate.ValidateProfileSourceTopup
import nexus.wallet.methods.validate.ValidateTransferAccept
import nexus.wallet.methods.validate.ValidateTransferRequest
import nexus.wallet.methods.validate.ValidateTransferSend
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Wraps wallet socket requests as Observables that do their work on the io scheduler and deliver
 * on the Android main thread.
 *
 * Builds wallet requests, sends them over the network controller and reports each outcome through
 * an RxJava emitter.
 *
 * Issues wallet requests through the shared network controller and exposes each reply as an RxJava
 * Observable.
 *
 * The wallet requests that fetch a profile source balance and the profile descriptions are sent
 * over HTTP or the socket and delivered as observables.
 */
@Suppress("CheckResult", "DuplicatedCode")
class WalletController(core: NCPCore) : AnyController(core) {
    var delegate: WalletDelegate? = null

    //Events
    var profileUpdateEvent: PublishRelay<ProfileObject> = PublishRelay.create()
    /**
     * Receives Update for every row saved by saveProfileSources, or Delete when that row's state
     * is "removed". It also receives Delete for each stored row that saveProfile drops because the
     * profile no longer lists it. A PublishRelay never terminates and hands subscribers only
     * values accepted after they subscribed, on the thread that calls accept.
     */
    var profileSourceUpdateEvent: PublishRelay<NotifyObject<ProfileSourceObject>> = PublishRelay.create()
    /**
     * Receives the first stored row from transactionUpdate; nothing else in this class accepts
     * into it.
     */
    var transactionUpdateEvent: PublishRelay<TransactionObject> = PublishRelay.create()
    /**
     * Receives the IntentUpdateNotify params unchanged, so those params must be an Intent for the
     * accept call in intentUpdate to compile.
     */
    var intentUpdateEvent: PublishRelay<Intent> = PublishRelay.create()
    // The getter forms the screens call.
    @JvmName("profileSourceUpdateEventOf") fun getProfileSourceUpdateEvent() = profileSourceUpdateEvent
    /**
     * Renamed on the JVM for the same reason: transactionUpdateEvent's generated getter already
     * has this name.
     */
    @JvmName("transactionUpdateEventOf") fun getTransactionUpdateEvent() = transactionUpdateEvent


    /**
     * One week in milliseconds.
     */
    internal val sourceUpdateTime = DateUtils.WEEK_IN_MILLIS

    /**
     * Registers one handler per notification type as soon as the controller is constructed. Each
     * handler receives the decoded Params and forwards them to the matching internal method below.
     * Those methods therefore run on whatever thread core.network delivers notifications on.
     */
    init {
        core.network.subscribe(IntentUpdateNotify()) { intentUpdate(it) }
        core.network.subscribe(ProfileUpdateNotify()) { profileUpdate(it) }
        core.network.subscribe(ProfileSourceUpdateNotify()) { profileSourceUpdate(it) }
        core.network.subscribe(TransferUpdateNotify()) { transferUpdate(it) }
        core.network.subscribe(TransactionUpdateNotify()) { transactionUpdate(it) }
        core.network.subscribe(SourceUpdateNotify()) { sourceUpdate(it) }
    }

    override fun switchAccount(account: Account) {

    }

    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    /**
     * Returns at once. ReSyncAction is handed to core.database.run from a coroutine launched in a
     * fresh CoroutineScope on the IO dispatcher, so the caller gets no signal when the resync
     * finishes or fails.
     */
    override fun reSync() {
        CoroutineScope(Dispatchers.IO).launch {
            core.database.run(ReSyncAction(this@WalletController))
        }
    }

    /**
     * The flow is cold: calling this only creates it. Each collection creates a new
     * LoadImageFlowBuilder for the same fileId and thumb flag and calls its build inside the flow
     * body, so two collectors trigger two builds.
     */
    suspend fun loadImage(fileId: String, thumb: Boolean) = flow<File> {
        with(LoadImageFlowBuilder(fileId, thumb)) { build() }
    }

    //Event callback
    internal fun transferUpdate(params: TransferUpdateNotify.Params) {
        // Only logged; a transfer notification changes no stored state and reaches no relay.
        Logger.log("TransferUpdated", params.toString())
    }

    internal fun intentUpdate(params: IntentUpdateNotify.Params) {
        // PublishRelay.accept calls each current subscriber synchronously on this thread. An
        // intent pushed while no one is subscribed is lost.
        intentUpdateEvent.accept(params)
    }

    internal fun profileSourceUpdate(params: ProfileSourceUpdateNotify.Params) {
        // Reads the account from the NCPCore singleton rather than from core. When no account is
        // current, the update is ignored without logging; otherwise ProfileSourceUpdateAction
        // receives the account, the params and this controller.
        NCPCore.getInstance().currentAccount?.let {
            NCPCore.getInstance().database.run(ProfileSourceUpdateAction(it, params, this))
        }
    }

    internal fun profileUpdate(params: ProfileUpdateNotify.Params) {
        // The database.run lambda has the database as its receiver, so this passes it to
        // saveProfile together with the notify params, which are a Profile. saveProfile returns
        // null when its first write throws, and then no event is published.
        core.database.run {
            saveProfile(this, params)?.let {
                profileUpdateEvent.accept(it)
            }
        }
    }

    // Requests the descriptions of the updated source over the socket and stores them
    internal fun sourceUpdate(source: SourceUpdateNotify.Params) {
        // DescriptionsGet is built for the current language and an array holding only this
        // source's id.
        val req = DescriptionsGet(DescriptionsGet.Params(NCPCore.currentLanguage, arrayOf(source.id)))
        core.network.request(req, type = NetworkController.RequestType.SOCKET, timeOut = 30) { resp ->
            val data = resp.result

            // A reply whose result is null and that has no error does nothing. A non-empty
            // descriptions array goes to SourceInfoSaver together with the notify params; an empty
            // one is logged as descriptionsNotFound.
            if (data != null) {
                if (data.descriptions.isNotEmpty()) {
                    NCPCore.getInstance().database.run(SourceInfoSaver(source, data))
                } else Logger.log("WalletController:sourceUpdate", WalletControllerError.descriptionsNotFound.error, true)
            }

            // An error is only logged here. It can accompany a result, and then both blocks run.
            resp.error?.let {
                Logger.log(it)
            }
        }
    }

    /**
     * Codes run from 0 to 6 in declaration order. code is a var, so a change at runtime affects
     * every user of that constant.
     */
    enum class WalletControllerError(var code: Int) {
        currentAccountNotFound(code = 0),
        profileNotFound(code = 1),
        sourceNotFound(code = 2),
        profileSaveError(code = 3),
        transactionSaveError(code = 4),
        descriptionsNotFound(code = 5),
        profileSourceSaveError(code = 6);

        /**
         * Created once per constant, when the enum initialises, with the constant's name as its
         * message. Every failure that emits it shares this one instance and the stack trace
         * captured at that moment, not the trace of the place that failed.
         */
        val error = Throwable(name)
    }

	
    /**
     * saveTransaction returns the list it handed to SaveTransactionAction. Only the first element,
     * if the list holds one when returned, is published, so one notification yields at most one
     * event.
     */
    internal fun transactionUpdate(params: TransactionUpdateNotify.Params) {
        this.saveTransaction(arrayOf<Transaction>(params)).firstOrNull()?.apply { transactionUpdateEvent.accept(this) }
    }
	/**
	 * Each subscription builds a new IntentSourceRegister from the source id and currency and
	 * sends it again.
	 */
	fun requestIntentSourceRegister (sourceID: String, currency: Currency): Observable<Intent> {
		val observable: Observable<Intent> =  Observable.create<Intent> {
			// create the request model
			val params = IntentSourceRegister.Params(sourceID, currency)
			val req = IntentSourceRegister(params)

			//encode/send request
			val network = NCPCore.instance.network
			// Fixed to SOCKET, so the when below always takes the SOCKET branch.
			val requestType = NetworkController.RequestType.SOCKET
			// Seconds. It is multiplied by 1000 when the timer is scheduled, giving 30000 ms.
			val timeOut = 30L

			// determine what type of request we are sending
			when (requestType) {
				NetworkController.RequestType.HTTP,
				NetworkController.RequestType.HTTP_AUTH,
				NetworkController.RequestType.HTTP_DEFAULT -> {
					// The HTTP path gives the request a fresh random UUID before encoding. The
					// reply comes back through the callback of its own OkHttp call, not by looking
					// up this id.
					try {
						// create random request ID
						req.id = UUID.randomUUID().toString()
						
						// encode the request model
						val requestModel = RequestModel(req.id!!, req.version!!, req.method!!, req.params!!)
						// Builds RequestModel<IntentSourceRegister.Params> as a reflective type,
						// so the adapter from core.json writes the params with their concrete
						// fields instead of treating them as an unknown generic.
						var reqObj: Type = requestModelType(IntentSourceRegister.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						Logger.log(network.TAG, "request: $requestJson", false)

						val headers: Headers
						val url: String
						// HTTP_DEFAULT takes its headers and URL from defaultConfig. HTTP and
						// HTTP_AUTH take them from accountConfig and pass along the default
						// config's apiKey.
						if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
							headers = network.defaultConfig.getHeaders(false, true)
							url = network.defaultConfig.httpUrl
						} else {
							// The first argument reduces to requestType == HTTP_AUTH, because
							// false || x equals x, so it is true only for HTTP_AUTH; the second
							// argument is always true.
							headers = network.accountConfig.getHeaders(
								false || requestType == NetworkController.RequestType.HTTP_AUTH,
								true,
								network.defaultConfig.apiKey
							)
							url = network.accountConfig.httpUrl
						}

						// build the httpRequest
						val httpRequest = Request.Builder()
							.headers(headers)
							.post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestJson))
							.url(url)
							.build()

						// send the httpRequest
						network.apiClient.newCall(httpRequest).enqueue(httpCallback(network, responseModelType(IntentSourceRegister.Response::class.java), it))

					} catch (ex: Exception) {
						// Lands here on any exception while encoding or building the HTTP call,
						// including a NullPointerException from a !! on req.id, version, method or
						// params.
						Logger.log("${network.TAG}:encode", ex, true)

						// build a response carrying the encode error
						// The result passed here is null, so the cast below yields null. Only the
						// error branch emits, and it always emits requestEncodeError.
						val nilResultResponse = ResponseModel<NetworkObject>(req.method!!, req.id, req.version!!, null, EndpointError.requestEncodeError)

						val resp = nilResultResponse.result as IntentSourceRegister.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val error = nilResultResponse.error
						if(error != null) {
							Logger.log(error)
							it.tryOnError(error)
						}
					}
				}
				
				// The SOCKET path keeps whatever id IntentSourceRegister already carries. req.id!!
				// throws if that id is null, and the catch below reports the exception as
				// requestEncodeError.
				NetworkController.RequestType.SOCKET -> {
					try {
						// encode the request model
						val requestModel = RequestModel(req.id!!, req.version!!, req.method!!, req.params!!)
						var reqObj: Type = requestModelType(IntentSourceRegister.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						// the request is sent right away only while the socket is connected or synced,
						// otherwise it just waits in the queue
						// a timer fails the request if no response arrives in time
						val timeOutTimer = Timer()
						// After 1000 * 30 = 30000 ms, socketTimeoutTask cancels this timer, drops
						// the entry from network.requests and fails the emitter with a
						// TimeoutException. The timer is armed before the request is stored or
						// sent, so time spent queued while disconnected counts toward the timeout.
						timeOutTimer.schedule(socketTimeoutTask(req, timeOutTimer, network, it), 1000 * timeOut)
						// The WebSocketRequest carries the id, the UTF-8 bytes of the JSON, the
						// sent flag, the timeout timer and a completion that receives the reply as
						// a String. socketCallback decodes that string as
						// ResponseModel<IntentSourceRegister.Response>.
						val request = NetworkController.WebSocketRequest(
							req.id!!,
							ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
							sent = false,
							timeOutTimer,
							socketCallback(network, responseModelType(IntentSourceRegister.Response::class.java), it)
						)

						// add the request to the queue
						network.requests[req.id!!] = request

						// sent becomes true only after sendRequest returns. If sendRequest throws,
						// the catch reports requestEncodeError while the stored entry keeps sent =
						// false and its timer stays armed.
						if((network.currentState == NetworkController.ConnectionState.SYNCED) || (network.currentState == NetworkController.ConnectionState.CONNECTED)) {
							network.socket.sendRequest(request.byteString)
							request.sent = true
							network.requests[req.id!!] = request
							Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
						} else {
							network.requests[req.id!!] = request
						}
					} catch (ex: Exception) {
						// The log includes the method name. The catch then reports through a
						// ResponseModel built the same way as on the HTTP path.
						Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

						// build a response carrying the encode error
						val nilResultResponse = ResponseModel<NetworkObject>(req.method!!, req.id, req.version!!, null, EndpointError.requestEncodeError)

						val resp = nilResultResponse.result as IntentSourceRegister.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val error = nilResultResponse.error
						if(error != null) {
							Logger.log(error)
							// tryOnError returns false and drops the error when the subscriber has
							// already disposed or the stream has ended. onError would instead pass
							// the error to RxJavaPlugins.onError.
							it.tryOnError(error)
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

	/**
	 * Fetches the current state of an intent. Sent over the socket with a 30 second timeout; the
	 * response handler or the timeout task ends the stream.
	 */
	fun requestIntentGet(intentId: String): Observable<IntentGet.Response> {
		return Observable.create<IntentGet.Response> { emitter ->
			val req = IntentGet(IntentGet.Params(intentId))
			val network = NCPCore.instance.network
			try {
				// IntentGetRequestToken().type supplies the reflective type for the
				// RequestModel<IntentGet.Params> adapter.
				val requestJson = network.core.json.adapter<RequestModel<IntentGet.Params>>(IntentGetRequestToken().type)
					.toJson(RequestModel(req.id, req.version, req.method, req.params))
				// The timeout is 30 * 1000L = 30000 ms. IntentGetTimeoutTask receives the request,
				// this timer, the network and the emitter; IntentGetResponseHandler receives the
				// same three values except the timer.
				val timer = Timer().apply { schedule(IntentGetTimeoutTask(req, this, network, emitter), 30 * 1000L) }
				val request = NetworkController.WebSocketRequest(
					req.id,
					ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
					false,
					timer,
					IntentGetResponseHandler(req, network, emitter)
				)
				// Stored under req.id whether or not it is sent now. A later request with the same
				// id would replace this entry in the map.
				network.requests[req.id] = request
				// Not connected yet: the request stays queued until the socket is ready
				if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
					network.socket.sendRequest(request.byteString)
					request.sent = true
					Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
				}
			} catch (ex: Exception) {
				Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
				// Encoding failures are reported directly as requestEncodeError, without going
				// through a ResponseModel as the older methods do.
				emitter.tryOnError(EndpointError.requestEncodeError)
			}
		}
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
	}

	/**
	 * Same flow as requestIntentSourceRegister: the transfer id and profile source id become the
	 * params, and replies are decoded as IntentTransferAccept.Response. requestType is fixed to
	 * SOCKET, so the socket branch runs.
	 */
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
						// Reflective RequestModel<IntentTransferAccept.Params> type for the
						// adapter, as in the HTTP path of requestIntentSourceRegister.
						var reqObj: Type = requestModelType(IntentTransferAccept.Params::class.java)
						val requestJson = network.core.json.adapter<RequestModel<*>>(reqObj).toJson(requestModel)

						Logger.log(network.TAG, "request: $requestJson", false)

						val headers: Headers
						val url: String
						if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
							headers = network.defaultConfig.getHeaders(false, true)
							url = network.defaultConfig.httpUrl
						} else {
							headers = network.accountConfig.getHeaders(
								false || requestType == NetworkController.RequestType.HTTP_AUTH,
								true,
								network.defaultConfig.apiKey
							)
							url = network.accountConfig.httpUrl
						}

						// build the httpRequest
						val httpRequest = Request.Builder()
							.headers(headers)
							.post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestJson))
							.url(url)
							.build()

						// send the httpRequest
						network.apiClient.newCall(httpRequest).enqueue(httpCallback(network, responseModelType(IntentTransferAccept.Response::class.java), it))

					} catch (ex: Exception) {
						Logger.log("${network.TAG}:encode", ex, true)

						// build a response carrying the encode error
						val nilResultResponse = ResponseModel<NetworkObject>(req.method!!, req.id, req.version!!, null, EndpointError.requestEncodeError)

						val resp = nilResultResponse.result as IntentTransferAccept.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val error = nilResultResponse.error
						if(error != null) {
							Logger.log(error)
							it.tryOnError(error)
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
						// Times out after 1000 * 30 = 30000 ms through socketTimeoutTask, which
						// ends the stream with a TimeoutException naming the method.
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
						val nilResultResponse = ResponseModel<NetworkObject>(req.method!!, req.id, req.version!!, null, EndpointError.requestEncodeError)

						val resp = nilResultResponse.result as IntentTransferAccept.Response?
						if(resp != null) {
							it.onNext(resp)
							it.onComplete()
						}

						// forward the error, if any
						val error = nilResultResponse.error
						if(error != null) {
							Logger.log(error)
							it.tryOnError(error)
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
		// A decode exception is logged and sent to the emitter, and nothing further is read from
		// the response.
		val response = try {
			network.core.json.adapter<ResponseModel<*>>(responseType).fromJson(json)
		} catch (ex: Exception) {
			Logger.log("${network.TAG}:decode", ex, true)
			emitter.tryOnError(ex)
			return
		}
		// A decode that yields null, as a JSON null body can, ends the stream with an IOException.
		if (response == null) {
			emitter.tryOnError(IOException("empty response"))
			return
		}

		// The result is cast to Intent, so every responseType passed in must describe a
		// ResponseModel whose result is an Intent. When a reply carries both a result and an
		// error, onComplete runs first and the later tryOnError returns false, so the error is
		// logged but not delivered.
		val resp = response.result as Intent?
		if(resp != null) {
			emitter.onNext(resp)
			emitter.onComplete()
		}

		val error = response.error
		if(error != null) {
			Logger.log(error)
			emitter.tryOnError(error)
		}
	}

	// hands the body of an http response to the emitter
	private fun httpCallback(network: NetworkController, responseType: Type, emitter: ObservableEmitter<Intent>): Callback =
		object : Callback {
			// OkHttp calls onFailure when the call could not complete, for example on a connection
			// problem, a timeout or a cancellation. The IOException is passed to the emitter as
			// is.
			override fun onFailure(call: Call, e: IOException) {
				Logger.log("${network.TAG}:http", e, true)
				emitter.tryOnError(e)
			}

			override fun onResponse(call: Call, response: Response) {
				// string() reads the whole body into memory and closes it, so the body can be read
				// only once.
				val json = response.body?.string()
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
			// Cancelling the timer first ends its background thread once this task returns.
			// Removing the entry means a reply that arrives later finds no request under this id.
			// The exception message is the request's method followed by " timed out".
			override fun run() {
				timer.cancel()
				network.requests.remove(req.id!!)
				emitter.tryOnError(TimeoutException("${req.method} timed out"))
			}
		}

    /**
     * Builds a new IntentTransferCancel for the transfer id on each subscription. The type and
     * timeout go to network.request explicitly, as SOCKET and 30 seconds.
     */
    fun requestIntentTransferCancel(
        transferID: String
    ): Observable<Intent> {
        return Observable
            .create { emitter: ObservableEmitter<Intent> ->
                val params = IntentTransferCancel.Params(transferID)
                val req = IntentTransferCancel(params)
                val network = NCPCore.instance.network
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut: Long = 30

                // Encodes and sends the request, then hands the decoded response (or an encode error) back
                network.request(req, requestType, timeOut) { response ->
                    response.result?.let {
                        // A result is emitted and the stream completed. If an error also came with
                        // it, tryOnError then returns false and the error is only logged.
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    response.error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Same as requestIntentTransferCancel, except that the request is an IntentTransferReject.
     */
    fun requestIntentTransferReject(
        transferID: String
    ): Observable<Intent> {
        return Observable
            .create { emitter: ObservableEmitter<Intent> ->
                val params = IntentTransferReject.Params(transferID)
                val req = IntentTransferReject(params)
                val network = NCPCore.instance.network
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut: Long = 30

                // Encodes and sends the request, then hands the decoded response (or an encode error) back
                network.request(req, requestType, timeOut) { response ->
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    response.error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * profileSource may be null and is passed on unchanged in the params; amount is a plain Int.
     */
    fun requestIntentTransferRequest(
        accountID: String,
        amount: Int,
        currency: nexus.core.util.Currency,
        profileSource: String?
    ): Observable<Intent> {
        return Observable
            .create { emitter: ObservableEmitter<Intent> ->
                // Only IntentTransferRequest.Response values are emitted into it, and that class
                // is an Intent.
                @Suppress("UNCHECKED_CAST")
                requestIntentTransferRequestEmitter(accountID, amount, currency, profileSource, emitter as ObservableEmitter<IntentTransferRequest.Response>)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }



    /**
     * Does the work of requestIntentTransferRequest inside its create body. The type is fixed to
     * SOCKET, so the socket branch runs and RequestResponseHandler gets the reply, with
     * RequestTimeoutTask as its timeout. The HTTP branch would hand the call to RequestCallback
     * with the same network, request and emitter.
     */
    private fun requestIntentTransferRequestEmitter(
        accountId: String,
        amount: Int,
        currency: Currency,
        profileSource: String?,
        emitter: ObservableEmitter<IntentTransferRequest.Response>) {
        val params = IntentTransferRequest.Params(accountId, amount, currency, profileSource)
        val req = IntentTransferRequest(params)
        val network = NCPCore.instance.network
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L

        when (requestType) {
            NetworkController.RequestType.HTTP_DEFAULT,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP ->

                try {
                    // todo: add encrypt setting with response decryption

                    // create request with new uuid
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    // Gson's TypeToken only captures the full generic type through its anonymous
                    // subclass. The adapter that uses that type comes from core.json.
                    val reqType: Type = object : TypeToken<RequestModel<IntentTransferRequest.Params>>() {}.type
                    // convert object to json using moshi
                    val requestJson = network.core.json.adapter<RequestModel<IntentTransferRequest.Params>>(reqType).toJson(requestModel)
                    Logger.log(network.TAG, "request: $requestJson", false)

                    // select request type endpoint and url
                    val headers: Headers
                    val endpoint: String
                    when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            headers = network.defaultConfig.getHeaders(false, true)
                            endpoint = network.defaultConfig.httpUrl
                        }
                        else -> {
                            // Only HTTP_AUTH sets the first header flag; the second flag is always
                            // true.
                            headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                            endpoint = network.accountConfig.httpUrl
                        }
                    }
                    // create request
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestJson))
                        .url(endpoint)
                        .build()

                    // enqueue request with callback
                    network.apiClient.newCall(request).enqueue(RequestCallback(network, req, emitter))

                } catch (ex: Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    // todo timeout for HTTP requests
                    val response = ResponseModel<IntentTransferRequest.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            NetworkController.RequestType.SOCKET ->
                try {
                    // todo: add encryptor
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)

                    val requestJson = network.core.json.adapter<RequestModel<IntentTransferRequest.Params>>(
                        object : TypeToken<RequestModel<IntentTransferRequest.Params>>() {}.type
                    ).toJson(requestModel)

                    // set request timeout handler
                    val timer = Timer().apply {
                        // timeOut * 1000 = 30000 ms before RequestTimeoutTask runs. It receives
                        // the request, this timer, the network and the emitter.
                        schedule(RequestTimeoutTask(req, this, network, emitter), timeOut * 1000)
                    }

                    // set socket request holder
                    val socketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray()),
                        false,
                        timer,
                        RequestResponseHandler(req, network, emitter)
                    )

                    // add request and enqueue for sending
                    network.requests[req.id] = socketRequest
                    // The negated form of the connection check: the request stays queued unless
                    // the state is SYNCED or CONNECTED.
                    if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                        // enqueue request for synchronization
                        network.requests[req.id] = socketRequest
                    } else {
                        // send request now
                        network.socket.sendRequest(socketRequest.byteString)
                        socketRequest.sent = true
                        network.requests[req.id] = socketRequest
                        Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (ex: Exception) {
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                    // create request response
                    val response = ResponseModel<IntentTransferRequest.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    // pass request result to listener
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // pass request error to listener
                    response.error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
        }
    }

    // remove profile source

    fun requestIntentProfileSourceRemove(profileSource: String): Observable<Intent> = Observable.create<Intent> { obs ->
        val params = IntentProfileSourceRemove.Params(profileSource)
        // Each subscription runs this body again on an io thread and sends a new request; results
        // arrive on the Android main thread. On success the result is first stored through
        // ProfileSourceRemoveAction, which receives obs and is responsible for
        // completing it.
        val req = IntentProfileSourceRemove(params)
        // Unlike the other intent requests, every handler here also receives this controller and
        // the profileSource id along with obs.
        val network = NCPCore.instance.network
        // Fixed to SOCKET, so IntentProfileSourceRemoveResponseHandler handles the reply and
        // ProfileSourceRemoveTimeoutTask handles the timeout.
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L

        when (requestType) {
            NetworkController.RequestType.HTTP_DEFAULT,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP ->

                try {
                    // todo: add encrypt setting with response decryption

                    // create request with new uuid
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    val reqType: Type = object : TypeToken<RequestModel<IntentProfileSourceRemove.Params>>() {}.type
                    // convert object to json using moshi
                    val requestJson = network.core.json.adapter<RequestModel<IntentProfileSourceRemove.Params>>(reqType).toJson(requestModel)
                    Logger.log(network.TAG, "request: $requestJson", false)

                    // select request type endpoint and url
                    val headers: Headers
                    val endpoint: String
                    when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            headers = network.defaultConfig.getHeaders(false, true)
                            endpoint = network.defaultConfig.httpUrl
                        }
                        else -> {
                            headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                            endpoint = network.accountConfig.httpUrl
                        }
                    }
                    // create request
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestJson))
                        .url(endpoint)
                        .build()

                    // enqueue request with callback
                    network.apiClient.newCall(request).enqueue(ProfileSourceRemoveCallback(network, req, this@WalletController, profileSource, obs))

                } catch (ex: Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    // todo timeout for HTTP requests
                    val response = ResponseModel<IntentProfileSourceRemove.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    // Completion is left to ProfileSourceRemoveAction after the
                    // database write. If core.currentAccount is null, nothing is emitted from this
                    // branch.
                    response.result?.let { resp ->
                        // save IT request to database and after that complete
                        core.currentAccount?.run {
                            NCPCore.instance.database.run(ProfileSourceRemoveAction(this, profileSource, obs, resp, this@WalletController))
                        }
                    }
                    response.error?.let {
                        Logger.log(it)
                        obs.tryOnError(it)
                    }
                }
            NetworkController.RequestType.SOCKET ->
                try {
                    // todo: add encryptor
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)

                    val requestJson = network.core.json.adapter<RequestModel<IntentProfileSourceRemove.Params>>(
                        object : TypeToken<RequestModel<IntentProfileSourceRemove.Params>>() {}.type
                    ).toJson(requestModel)

                    // set request timeout handler
                    val timer = Timer().apply {
                        // Fires after 30 * 1000 = 30000 ms unless it is cancelled. It receives the
                        // same controller and profileSource id as the response handler.
                        schedule(ProfileSourceRemoveTimeoutTask(req, this, network, this@WalletController, profileSource, obs), timeOut * 1000)
                    }

                    // set socket request holder
                    val socketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray()),
                        false,
                        timer,
                        IntentProfileSourceRemoveResponseHandler(req, network, this@WalletController, profileSource, obs)
                    )

                    // add request and enqueue for sending
                    network.requests[req.id] = socketRequest
                    if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                        // enqueue request for synchronization
                        network.requests[req.id] = socketRequest
                    } else {
                        // send request now
                        network.socket.sendRequest(socketRequest.byteString)
                        socketRequest.sent = true
                        network.requests[req.id] = socketRequest
                        Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (ex: Exception) {
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                    // create request response
                    val response = ResponseModel<IntentProfileSourceRemove.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    response.result?.let { resp ->
                        // save IT request to database and after that complete
                        core.currentAccount?.run {
                            NCPCore.instance.database.run(ProfileSourceRemoveAction(this, profileSource, obs, resp, this@WalletController))
                        }
                    }
                    // pass request error to listener
                    response.error?.let {
                        Logger.log(it)
                        obs.tryOnError(it)
                    }
                }
        }
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())



    /**
     * origin becomes the debit side and destination the credit side of the top-up; amount is
     * passed through unchanged as an Amount.
     */
    fun requestIntentProfileSourceTopup(   origin : SelectedSource,  destination : SelectedSource,  amount : Amount): Observable<Intent> {

        val rxObj = Observable.create<Intent>{ emitter ->
            val req = IntentProfileSourceTopup(
                    IntentProfileSourceTopup.Params(
                            debit = origin,
                            credit = destination,
                            amount = amount,
                    ),
            )

            val network = NCPCore.getInstance().network

            // Fixed to SOCKET, so the SOCKET branch below runs.
            val intType = NetworkController.RequestType.SOCKET

            val timeOut = 30.toLong()

            when(intType){
                // HTTP, HTTP_AUTH, HTTP_DEFAULT and SOCKET are imported directly, so these bare
                // names are the same NetworkController.RequestType constants as the qualified
                // names used elsewhere.
                HTTP, HTTP_AUTH, HTTP_DEFAULT -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        // Jackson's TypeReference only provides the generic
                        // RequestModel<IntentProfileSourceTopup.Params> type for the core.json
                        // adapter; Jackson itself does no encoding here.
                        val adp = network.core.json.adapter<RequestModel<IntentProfileSourceTopup.Params>>(
                                object : TypeReference<RequestModel<IntentProfileSourceTopup.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)
                        Logger.log(network.TAG,"request: $request", false)

                        val call = network.run {
                            val headers: Headers

                            // The if-expression yields the URL and assigns headers in each branch.
                            // Kotlin's definite-assignment check requires that before headers is
                            // read below.
                            val url = if(NetworkController.RequestType.HTTP_DEFAULT == intType){
                                headers = defaultConfig.getHeaders(false, true)
                                defaultConfig.httpUrl
                            }else{
                                headers = accountConfig.getHeaders(NetworkController.RequestType.HTTP_AUTH == intType, true,defaultConfig.apiKey)
                                accountConfig.httpUrl
                            }
                            val call = apiClient.newCall(
                                    Request.Builder()
                                            .headers(headers)
                                            .post(
                                                    RequestBody.create(
                                                            "UTF-8".toMediaTypeOrNull(),
                                                            request
                                                    )
                                            )
                                            .url(url)
                                            .build()
                            )
                            call
                        }


                        call.enqueue(object :Callback{
                            override fun onFailure(call: Call, e: IOException) {
                                emitter.tryOnError(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                response.body?.let{ b->
                                    val bodyStr = b.string()
                                    // The whole response body is logged before it is decoded.
                                    Logger.log(network.TAG,"response: $bodyStr", false)

                                    try{
                                        val adp = network.core.json.adapter<ResponseModel<IntentProfileSourceTopup.Response>>(
                                                object : TypeReference<ResponseModel<IntentProfileSourceTopup.Response>>() {}.type
                                        )
                                        val resp = adp?.fromJson(bodyStr)
                                        resp?.result?.let { result ->
                                            emitter.onNext(result)
                                            emitter.onComplete()
                                        }
                                        resp?.error?.let { err ->
                                            Logger.log(err)
                                            emitter.tryOnError(err)
                                        }
                                    }catch (ex : Exception){
                                        Logger.log(network.TAG+":response", ex, true)
                                        emitter.tryOnError(ex)
                                    }
                                }
                            }
                        })
                    }catch (ex : Exception){
                        Logger.log(network.TAG+":encode", ex, true)
                        val response = ResponseModel<IntentProfileSourceTopup.Response>(
                                method=req.method,
                                id= req.id,
                                version = req.version,
                                error = EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }
                }

                SOCKET -> {
                    try {
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        val adp = network.core.json.adapter<RequestModel<IntentProfileSourceTopup.Params>>(
                                object : TypeReference<RequestModel<IntentProfileSourceTopup.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)

                        val aTimer = Timer()
                        // Unlike socketTimeoutTask, this timeout ends the stream with
                        // EndpointError.requestTimeOut taken from a ResponseModel, not with a
                        // TimeoutException. It also cancels its own timer and removes the pending
                        // entry first.
                        val aTask = object : TimerTask() {
                            override fun run() {
                                //signals a timeOut on the original request
                                aTimer.cancel()
                                network.requests.remove(req.id)
                                val timeOut = ResponseModel<IntentProfileSourceTopup.Response>(
                                        method=req.method,
                                        id= req.id,
                                        version = req.version,
                                        error = EndpointError.requestTimeOut
                                )
                                timeOut.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            }
                        }

                        // 1000 * 30 = 30000 ms. The timer is armed before the request is stored,
                        // so queued time counts toward the timeout.
                        aTimer.schedule(aTask, (1000 * timeOut))

                        // Decodes each reply as ResponseModel<IntentProfileSourceTopup.Response>
                        // and builds the adapter anew for each call. Any exception, including one
                        // from a malformed reply, goes to tryOnError.
                        val processResponse : (String) -> Unit = { texted ->
                            try {

                                val adp = network.core.json.adapter<ResponseModel<IntentProfileSourceTopup.Response>>(
                                        object : TypeReference<ResponseModel<IntentProfileSourceTopup.Response>>() {}.type
                                )
                                val resp = adp?.fromJson(texted)
                                resp?.result?.let { result ->
                                    emitter.onNext(result)
                                    emitter.onComplete()
                                }
                                resp?.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            } catch (ex: Exception) {
                                Logger.log(network.TAG + ":response", ex, true)
                                emitter.tryOnError(ex)
                            }
                        }

                        // The named arguments show the fields: timeOut holds the Timer, and
                        // completion holds the reply decoder above.
                        val wsReq = NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*request.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timeOut = aTimer,
                                completion = processResponse
                        )

                        network.requests[req.id] = wsReq

                        // Queued only while the state is neither SYNCED nor CONNECTED; otherwise
                        // the request is sent now and flagged as sent.
                        if(network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED){
                            network.requests[req.id] = wsReq
                        }else{
                            network.socket.sendRequest(wsReq.byteString)
                            wsReq.sent = true
                            network.requests[req.id] = wsReq
                            Logger.log(network.TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                        }
                    }catch (ex : Exception){
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        val response = ResponseModel<IntentProfileSourceTopup.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }

                }
                else -> {}
            }

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        return rxObj

    }

    /**
     * transferID defaults to null and selected may be null; both go into the params unchanged. The
     * body mirrors requestIntentProfileSourceTopup, using IntentTransferSend types.
     */
    fun requestIntentTransferSend(   transferID : String? = null,  accountID : String,  amount : Int,  currency : Currency,  selected : SelectedSource?): Observable<Intent> {

        val rxObj = Observable.create<Intent>{ emitter ->
            val req = IntentTransferSend(
                    IntentTransferSend.Params(
                            transferID = transferID,
                            accountID = accountID,
                            amount = amount,
                            currency = currency,
                            selected = selected,
                    ),
            )

            val network = NCPCore.getInstance().network

            // Fixed to SOCKET, so only the socket branch runs here too.
            val intType = NetworkController.RequestType.SOCKET

            val timeOut = 30.toLong()

            when(intType){
                HTTP, HTTP_AUTH, HTTP_DEFAULT -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        val adp = network.core.json.adapter<RequestModel<IntentTransferSend.Params>>(
                                object : TypeReference<RequestModel<IntentTransferSend.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)
                        Logger.log(network.TAG,"request: $request", false)

                        val call = network.run {
                            val headers: Headers

                            val url = if(NetworkController.RequestType.HTTP_DEFAULT == intType){
                                headers = defaultConfig.getHeaders(false, true)
                                defaultConfig.httpUrl
                            }else{
                                headers = accountConfig.getHeaders(NetworkController.RequestType.HTTP_AUTH == intType, true,defaultConfig.apiKey)
                                accountConfig.httpUrl
                            }
                            val call = apiClient.newCall(
                                    Request.Builder()
                                            .headers(headers)
                                            .post(
                                                    RequestBody.create(
                                                            "UTF-8".toMediaTypeOrNull(),
                                                            request
                                                    )
                                            )
                                            .url(url)
                                            .build()
                            )
                            call
                        }


                        call.enqueue(object :Callback{
                            override fun onFailure(call: Call, e: IOException) {
                                emitter.tryOnError(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                response.body?.let{ b->
                                    val bodyStr = b.string()
                                    Logger.log(network.TAG,"response: $bodyStr", false)

                                    try{
                                        val adp = network.core.json.adapter<ResponseModel<IntentTransferSend.Response>>(
                                                object : TypeReference<ResponseModel<IntentTransferSend.Response>>() {}.type
                                        )
                                        val resp = adp?.fromJson(bodyStr)
                                        resp?.result?.let { result ->
                                            emitter.onNext(result)
                                            emitter.onComplete()
                                        }
                                        resp?.error?.let { err ->
                                            Logger.log(err)
                                            emitter.tryOnError(err)
                                        }
                                    }catch (ex : Exception){
                                        Logger.log(network.TAG+":response", ex, true)
                                        emitter.tryOnError(ex)
                                    }
                                }
                            }
                        })
                    }catch (ex : Exception){
                        Logger.log(network.TAG+":encode", ex, true)
                        val response = ResponseModel<IntentTransferSend.Response>(
                                method=req.method,
                                id= req.id,
                                version = req.version,
                                error = EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }
                }

                SOCKET -> {
                    try {
                        val reqModel = RequestModel(
                                id=req.id,
                                version =req.version,
                                method=req.method,
                                params=req.params,
                        )

                        val adp = network.core.json.adapter<RequestModel<IntentTransferSend.Params>>(
                                object : TypeReference<RequestModel<IntentTransferSend.Params>>() {}.type
                        )

                        val request = adp.toJson(reqModel)

                        val aTimer = Timer()
                        // Same timeout behaviour as in requestIntentProfileSourceTopup: after
                        // 30000 ms the stream fails with requestTimeOut and the entry leaves
                        // network.requests.
                        val aTask = object : TimerTask() {
                            override fun run() {
                                //signals a timeOut on the original request
                                aTimer.cancel()
                                network.requests.remove(req.id)
                                val timeOut = ResponseModel<IntentTransferSend.Response>(
                                        method=req.method,
                                        id= req.id,
                                        version = req.version,
                                        error = EndpointError.requestTimeOut
                                )
                                timeOut.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            }
                        }

                        aTimer.schedule(aTask, (1000 * timeOut))

                        // Decodes replies as ResponseModel<IntentTransferSend.Response>; decode
                        // exceptions are sent to the emitter.
                        val processResponse : (String) -> Unit = { texted ->
                            try {

                                val adp = network.core.json.adapter<ResponseModel<IntentTransferSend.Response>>(
                                        object : TypeReference<ResponseModel<IntentTransferSend.Response>>() {}.type
                                )
                                val resp = adp?.fromJson(texted)
                                resp?.result?.let { result ->
                                    emitter.onNext(result)
                                    emitter.onComplete()
                                }
                                resp?.error?.let { err ->
                                    Logger.log(err)
                                    emitter.tryOnError(err)
                                }
                            } catch (ex: Exception) {
                                Logger.log(network.TAG + ":response", ex, true)
                                emitter.tryOnError(ex)
                            }
                        }

                        val wsReq = NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*request.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timeOut = aTimer,
                                completion = processResponse
                        )

                        network.requests[req.id] = wsReq

                        if(network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED){
                            network.requests[req.id] = wsReq
                        }else{
                            network.socket.sendRequest(wsReq.byteString)
                            wsReq.sent = true
                            network.requests[req.id] = wsReq
                            Logger.log(network.TAG, "sendRequest: $request", false, Logger.LogType.Debug)
                        }
                    }catch (ex : Exception){
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        val response = ResponseModel<IntentTransferSend.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                        )
                        response.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }

                }
                else -> {}
            }

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        return rxObj

    }


	
	/**
	 * selected is required here, while requestIntentTransferSend accepts null; the other values
	 * match that method's params.
	 */
	private fun validateTransferSendEmitter(
		transferID: String?,
		accountID: String,
		amount: Int,
		currency: Currency,
		selected: SelectedSource,
		emitter: ObservableEmitter<ValidateTransferSend.Response>
	) {
		val req = ValidateTransferSend(
			ValidateTransferSend.Params(
				transferID,
				accountID,
				amount,
				currency,
				selected
			)
		)
		// Default request settings: sent over the socket, 30 second timeout
		NCPCore.instance.network.request(req, emitter)
	}
	
	// region Public methods
	
	fun requestValidateTransferSend(
		transferID: String?,
		accountID: String,
		amount: Int,
		currency: Currency,
		selected: SelectedSource
	): Observable<ValidateTransferSend.Response> {
		// Each subscription sends a new ValidateTransferSend. The emitter is passed down to
		// network.request unchanged, so what the subscriber sees is decided there.
		return Observable.create<ValidateTransferSend.Response> { emitter ->
			validateTransferSendEmitter(transferID, accountID, amount, currency, selected, emitter)
		}.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
	}
	
	fun requestValidateTransferAccept(
		transferID: String,
		profileSourceID: String
	): Observable<ValidateTransferAccept.Response> {
		// Builds ValidateTransferAccept from the transfer and profile source ids and hands it,
		// with the emitter, to the two-argument network.request.
		return Observable.create<ValidateTransferAccept.Response> { emitter ->
			val req = ValidateTransferAccept(
				ValidateTransferAccept.Params(
					transferID,
					profileSourceID
				)
			)
			NCPCore.instance.network.request(req, emitter)
		}.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
	}
	
	


    fun profileGet(): Observable<ProfileObject> {
        // The database lookup runs on the io scheduler. The profile or error arrives on the main
        // thread. A stored profile is emitted and then refreshed from the server; a missing one is
        // fetched from the server.
        return Observable.create<ProfileObject> { obs->
            NCPCore.instance.currentAccount?.let { currentAccount ->
                NCPCore.instance.database.run(ProfileGetAction(currentAccount, obs, this))
                // Unit makes the let block evaluate to a non-null value, so the elvis branch runs
                // only when currentAccount is null. That branch uses onError, which, unlike
                // tryOnError, passes the error to RxJavaPlugins.onError if the subscriber has
                // already disposed.
                Unit
            } ?: obs.onError(WalletControllerError.currentAccountNotFound.error)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * origin, destination and amount go into ValidateProfileSourceTopup.Params in that order; each
     * subscription sends a new request.
     */
    fun requestValidateProfileSourceTopup(origin: SelectedSource, destination: SelectedSource, amount: Amount): Observable<ValidateProfileSourceTopup.Response> {

        return Observable.create<ValidateProfileSourceTopup.Response> {
            val params = ValidateProfileSourceTopup.Params(origin, destination, amount)
            val req = ValidateProfileSourceTopup(params)
            // Sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(req, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Takes the same four values as requestIntentTransferRequest; profileSource may be null.
     */
    fun requestValidateTransferRequest(accountId: String, amount: Int, currency: Currency, profileSource: String?): Observable<ValidateTransferRequest.Response> {

        return Observable.create<ValidateTransferRequest.Response> {
            val params = ValidateTransferRequest.Params(accountId, amount, currency, profileSource)
            val req = ValidateTransferRequest(params)
            // Sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(req, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }




    /**
     * Returns at once and gives the caller nothing. Over the socket, the reply goes to
     * RequestUpdateProfileDecodeCallback and the timeout to RequestUpdateProfileTimeoutTask, each
     * given this controller; over HTTP it would go to ProfileGetCallback. Encode failures are only
     * logged.
     */
    fun requestUpdateProfile(){
        CoroutineScope(Dispatchers.IO).launch {
            val req = ProfileGet(ProfileGet.Params())
            val network = NCPCore.instance.network
            // Sent over the socket with a 30 second timeout
            val type = NetworkController.RequestType.SOCKET
            val timeOut = 30L
            // type is fixed to SOCKET, so the socket branch runs.
            when (type) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        // params is cast to NetworkObject so the model matches the
                        // RequestModel<NetworkObject> adapter built from ProfileGetRequestType.
                        val request = RequestModel(
                            req.id, req.version,
                            req.method, req.params as NetworkObject)
                        val json = network.core.json.adapter<RequestModel<NetworkObject>>(ProfileGetRequestType().type)
                        val content = json.toJson(request)
                        Logger.log(network.TAG, "request: $content", false)
                        val call = network.apiClient.newCall(
                            Request.Builder()
                                .headers(if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                                    network.defaultConfig.getHeaders(false, true)
                                }else {
                                    network.accountConfig.getHeaders(
                                        type == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        network.defaultConfig.apiKey)
                                })
                                .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), content))
                                .url(if (type == NetworkController.RequestType.HTTP_DEFAULT)
                                    network.defaultConfig.httpUrl else network.accountConfig.httpUrl)
                                .build())
                        call.enqueue(ProfileGetCallback(network, req, this@WalletController))
                    }catch (e: Exception){
                        Logger.log(network.TAG + ":encode", e, true)
                        val response = ResponseModel<ProfileGet.Response>(req.method, req.id, req.version,
                            error = EndpointError.requestEncodeError)
                        if (response.result != null){
                            NCPCore.instance.database.run(ProfileUpdateRunner(this@WalletController, response.result!!))
                        }
                        if (response.error != null){
                            Logger.log("requestUpdateProfile", response.error!!)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val request = RequestModel(
                            req.id, req.version,
                            req.method, req.params as NetworkObject
                        )
                        val json = network.core.json.adapter<RequestModel<NetworkObject>>(
                            ProfileGetSocketRequestToken().type).toJson(request)
                        // RequestUpdateProfileTimeoutTask runs after 30 * 1000 = 30000 ms. With no
                        // emitter on this path, it receives this controller instead.
                        val timer = Timer()
                        timer.schedule(
                            RequestUpdateProfileTimeoutTask(req, timer, network, this@WalletController),
                            timeOut * 1000)
                        val webSocketRequest = NetworkController
                            .WebSocketRequest(
                                req.id,
                                ByteString.of(*json.toByteArray()),
                                false,
                                timer,
                                RequestUpdateProfileDecodeCallback(req, network, this@WalletController))
                        network.requests[req.id] = webSocketRequest
                        if (network.currentState != NetworkController.ConnectionState.SYNCED &&
                            network.currentState != NetworkController.ConnectionState.CONNECTED){
                            network.requests[req.id] = webSocketRequest
                        }else{
                            network.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            network.requests[req.id] = webSocketRequest
                            Logger.log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        }
                    } catch (e: Exception) {
                        Logger.log(network.TAG, e.message ?: e.toString(), req.method, true)
                        val response = ResponseModel<ProfileGet.Response>(req.method, req.id, req.version,
                            null, EndpointError.requestEncodeError)
                        // result is null here, so ProfileUpdateRunner does not run and the
                        // requestEncodeError is only logged.
                        if (response.result != null){
                            NCPCore.instance.database.run(ProfileUpdateRunner(this@WalletController, response.result!!))
                        }
                        if (response.error != null){
                            Logger.log("requestUpdateProfile", response.error!!)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Reads only the local database. ProfileSourcesLoader receives the emitter, this controller
     * and the language, and is the only code that emits on this stream.
     */
    fun profileGetSources(language: String): Observable<List<ProfileSourceObject>>{
        return Observable.create<List<ProfileSourceObject>> {
            NCPCore.instance.database.run(ProfileSourcesLoader(it, this, language))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun requestProfileGetSources(language: String): Observable<List<ProfileSourceObject>>{
        // The account is checked when this method is called, not when the Observable is
        // subscribed. Throwable(cause) takes cause.toString() as its message, so the error's
        // message is "java.lang.Throwable: currentAccountNotFound".
        if (NCPCore.instance.currentAccount == null) {
            return Observable.error(Throwable(WalletControllerError.currentAccountNotFound.error))
        }
        return Observable.create<Array<String>> {
                // ProfileSourcesFetch receives the emitter for the array of profile source ids
                // that flatMap expands below.
                NCPCore.instance.database.run(ProfileSourcesFetch(it))
            }.flatMap {
                // zip over an empty list completes without emitting anything, so an explicit empty
                // list is emitted instead of a bare completion.
                if (it.isEmpty()) {
                    Observable.just(listOf<ProfileSourceObject>())
                } else {
                    // One profileGetSource runs per id. A failing id is replaced by a bare
                    // ProfileSourceObject(source), so one bad id cannot fail the zip. zip waits
                    // for one value from each and passes them, in id order, to
                    // ProfileSourceFilter. For example, ids a and b with b failing give the
                    // combiner the stored row for a and ProfileSourceObject(b).
                    Observable.zip(it.map {source->
                        profileGetSource(source).onErrorResumeWith(
                            Observable.just(ProfileSourceObject(source))
                        )}, ProfileSourceFilter)
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun profileGetSource(profileSourceId: String): Observable<ProfileSourceObject>{
        return Observable.create<ProfileSourceObject> {
            // ProfileSourceFetch receives the id, the emitter and this controller. saveProfile
            // subscribes to this for ids it has not stored yet.
            core.database.run(ProfileSourceFetch(profileSourceId, it, this))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }


    ///// Public Methods
    fun requestProfileSourceGet(
            profileSourceId: String): Observable<ProfileSourceGet.Response>
    {
        // Inside with(network), TAG, core, apiClient, defaultConfig, accountConfig, requests,
        // socket and currentState resolve to network members, and this@with is the network itself.
        // core.json is therefore network.core.json, not the controller's core.
        return Observable.create(
                ObservableOnSubscribe<ProfileSourceGet.Response> {

            val req = ProfileSourceGet(
                    ProfileSourceGet.Params(profileSourceId))

            with(NCPCore.instance.network) {
                // Fixed to SOCKET, so the path through ProfileSourceGetDecodeHandler and
                // ProfileSourceGetTimeoutTask runs.
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L

                when (requestType) {

                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)

                            // The adapter is typed loosely as Any;
                            // ProfileSourceGetRequestType().type gives it the actual request model
                            // type.
                            val json = core.json.adapter<Any>(
                                    ProfileSourceGetRequestType().type).toJson(requestModel)

                            Logger.log(TAG, "request: $json", false)

                            val client = apiClient
                            var headers: Headers? = null
                            var url: String? = null

                            when (requestType) {
                                NetworkController.RequestType.HTTP_DEFAULT -> {
                                    headers = defaultConfig.getHeaders(
                                            false,
                                            true)
                                    url = defaultConfig.httpUrl
                                }
                                else -> {
                                    headers = accountConfig.getHeaders(
                                            requestType == NetworkController.RequestType.HTTP_AUTH,
                                            true,
                                            defaultConfig.apiKey)
                                    url = accountConfig.httpUrl
                                }
                            }

                            // ProfileSourceGetCallback receives the network, the request and the
                            // emitter, and decoding the HTTP reply is left to it.
                            val callback = ProfileSourceGetCallback(
                                    this@with,
                                    req,
                                    it)

                            client.newCall(Request.Builder().apply {
                                headers(headers)
                                post(RequestBody.create(
                                        "UTF-8".toMediaTypeOrNull(),
                                        json))
                                url(url)
                            }.build()).enqueue(callback)
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    "$TAG:encode",
                                    ex,
                                    true)

                            val response = ResponseModel<ProfileSourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                it.tryOnError(err)
                            }
                        }
                    }

                    NetworkController.RequestType.SOCKET -> {
                        try {
                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)
                            val json = core.json.adapter<Any>(
                                    ProfileSourceGetRequestType().type).toJson(
                                    requestModel)
                            // Armed for 1000 * 30 = 30000 ms before the request is stored, so
                            // queued time counts toward the timeout.
                            val timeOutTimer = Timer()

                            timeOutTimer.schedule(
                                    ProfileSourceGetTimeoutTask(
                                            req,
                                            timeOutTimer,
                                            this@with,
                                            it),
                                    1000 * timeOut)

                            // ProfileSourceGetDecodeHandler is the completion. It receives the
                            // same request, network and emitter as the timeout task.
                            val wsRequest = NetworkController.WebSocketRequest(
                                    id = req.id,
                                    byteString = ByteString
                                            .of(*json.toByteArray()),
                                    sent = false,
                                    timeOut = timeOutTimer,
                                    completion = ProfileSourceGetDecodeHandler(
                                            req,
                                            this@with,
                                            it))

                            // Stored under req.id before the state check, so the entry exists
                            // whether or not it is sent now.
                            requests[req.id] = wsRequest

                            // Not connected yet: the request stays queued until the socket is ready
                            if (currentState != NetworkController.ConnectionState.SYNCED
                                    && currentState != NetworkController.ConnectionState.CONNECTED) {
                                requests[req.id] = wsRequest
                            }
                            else {
                                socket.sendRequest(wsRequest.byteString)
                                wsRequest.sent = true
                                requests[req.id] = wsRequest
                                Logger.log(
                                        TAG,
                                        "sendRequest: $json",
                                        false,
                                        type = Logger.LogType.Debug)
                            }
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    TAG,
                                    ex.message ?: ex.toString(),
                                    req.method,
                                    true)

                            val response = ResponseModel<ProfileSourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    result = null,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                it.tryOnError(err)
                            }
                        }
                    }

                    else -> {}
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same structure as requestProfileSourceGet, with SourceGet, SourceGetRequestType,
     * SourceGetCallback, SourceGetDecodeHandler and SourceGetTimeoutTask in their places.
     */
    fun requestSourceGet(sourceId: String): Observable<SourceGet.Response>
    {
        return Observable.create(
                ObservableOnSubscribe<SourceGet.Response> {

            val req = SourceGet(
                    SourceGet.Params(sourceId))

            with(NCPCore.instance.network) {
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L

                when (requestType) {

                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)

                            val json = core.json.adapter<Any>(
                                    SourceGetRequestType().type).toJson(requestModel)

                            Logger.log(TAG, "request: $json", false)

                            val client = apiClient
                            var headers: Headers? = null
                            var url: String? = null

                            when (requestType) {
                                NetworkController.RequestType.HTTP_DEFAULT -> {
                                    headers = defaultConfig.getHeaders(
                                            false,
                                            true)
                                    url = defaultConfig.httpUrl
                                }
                                else -> {
                                    headers = accountConfig.getHeaders(
                                            requestType == NetworkController.RequestType.HTTP_AUTH,
                                            true,
                                            defaultConfig.apiKey)
                                    url = accountConfig.httpUrl
                                }
                            }

                            val callback = SourceGetCallback(
                                    this@with,
                                    req,
                                    it)

                            client.newCall(Request.Builder().apply {
                                headers(headers)
                                post(RequestBody.create(
                                        "UTF-8".toMediaTypeOrNull(),
                                        json))
                                url(url)
                            }.build()).enqueue(callback)
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    "$TAG:encode",
                                    ex,
                                    true)

                            val response = ResponseModel<SourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                it.tryOnError(err)
                            }
                        }
                    }

                    NetworkController.RequestType.SOCKET -> {
                        try {
                            val requestModel = RequestModel(
                                    id = req.id,
                                    version = req.version,
                                    method = req.method,
                                    params = req.params)
                            val json = core.json.adapter<Any>(
                                    SourceGetRequestType().type).toJson(
                                    requestModel)
                            val timeOutTimer = Timer()

                            timeOutTimer.schedule(
                                    SourceGetTimeoutTask(
                                            req,
                                            timeOutTimer,
                                            this@with,
                                            it),
                                    1000 * timeOut)

                            val wsRequest = NetworkController.WebSocketRequest(
                                    id = req.id,
                                    byteString = ByteString
                                            .of(*json.toByteArray()),
                                    sent = false,
                                    timeOut = timeOutTimer,
                                    completion = SourceGetDecodeHandler(
                                            req,
                                            this@with,
                                            it))

                            requests[req.id] = wsRequest

                            // Not connected yet: the request stays queued until the socket is ready
                            if (currentState != NetworkController.ConnectionState.SYNCED
                                    && currentState != NetworkController.ConnectionState.CONNECTED) {
                                requests[req.id] = wsRequest
                            }
                            else {
                                socket.sendRequest(wsRequest.byteString)
                                wsRequest.sent = true
                                requests[req.id] = wsRequest
                                Logger.log(
                                        TAG,
                                        "sendRequest: $json",
                                        false,
                                        type = Logger.LogType.Debug)
                            }
                        }
                        catch (ex: Exception) {
                            Logger.log(
                                    TAG,
                                    ex.message ?: ex.toString(),
                                    req.method,
                                    true)

                            val response = ResponseModel<SourceGet.Response>(
                                    method = req.method,
                                    id = req.id,
                                    version = req.version,
                                    result = null,
                                    error = EndpointError.requestEncodeError)

                            response.result?.let { res ->

                                it.onNext(res)
                                it.onComplete()
                            }

                            response.error?.let { err ->

                                Logger.log(err)
                                it.tryOnError(err)
                            }
                        }
                    }

                    else -> {}
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // region Sources
    fun requestSourceGetAll():Observable<Array<String>>{
        // Uses the network.request overload that takes only a request and a completion. The
        // emitted value is the sources array of the result.
        return Observable.create<Array<String>> { observer ->

            // region Methods Request
            NCPCore.instance.network.request(SourceGetAll(SourceGetAll.Params())) { response ->
                // Parse Result
                response.result?.run {
                    observer.onNext(sources)
                    observer.onComplete()
                }
                // Parse Error
                response.error?.run {
                    Logger.log(this)
                    observer.tryOnError(this)
                }
            }
            // endregion
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * For every id from requestSourceGetAll(), fetches the source and then its descriptions in the
     * given language, and pairs the source with the first description. zip keeps the order of the
     * ids and waits for every pair, so one failed source or description fails the whole list; an
     * empty id array completes with no list emitted. descriptions.first() throws on an empty
     * array, and map turns that into an error.
     */
    fun requestSourceGetAll(language: String):Observable<List<Pair<Source,Descriptions>>>{
        return requestSourceGetAll()
                .flatMap { ids ->
                    val observableList = ids.map { id ->
                        requestSourceGet(id)
                                .flatMap { source ->
                                    getDescriptions(language, arrayOf(source.id)).map { descriptions -> Pair(source, descriptions.first()) }
                                }
                    }

                    // Collect every source with its description into one list
                    Observable.zip(observableList) { results ->
                        results.map {
                            // zip hands the combiner an array of Any, so each element is cast back
                            // to the Pair built above. Erasure means the cast cannot check the
                            // type arguments at runtime.
                            @Suppress("UNCHECKED_CAST")
                            (it as Pair<Source, Descriptions>)
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Has no subscribeOn or observeOn, so the create body runs on the subscribing thread and
     * values arrive on whatever thread DescriptionsFetchCallback uses. Inside
     * requestSourceGetAll(language), flatMap subscribes to it on the main thread, where
     * requestSourceGet delivers.
     */
    fun getDescriptions(language: String, sourceIds: Array<String>): Observable<Array<Descriptions>> {
        return Observable.create<Array<Descriptions>> { obs ->
            // A cache miss is fetched with wallet.description
            getDescriptions(sourceIds, language, DescriptionsFetchCallback(sourceIds, language, obs, this))
        }
    }

    /**
     * Uses the default network.request overload. Errors here use onError rather than tryOnError,
     * so an error after the subscriber has disposed is passed to RxJavaPlugins.onError.
     */
    fun sourceGet(sourceId:String): Observable<Pair<Source, Descriptions>>{
        return Observable.create<Pair<Source,Descriptions>> { observer ->

            // region Methods Request
            NCPCore.instance.network.request(SourceGet(SourceGet.Params(sourceId))) { response ->
                // Parse Result
                response.result?.run {
                    // Emits only after the description lookup returns. A description missing for
                    // the current language is requested from the server first.
                    this@WalletController.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(this@WalletController, observer, this))
                }
                // Parse Error
                response.error?.run {
                    Logger.log(this)
                    observer.onError(this)
                }
            }
            // endregion
        }
       .subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Single-id form of getDescriptions: wraps the id in an array and passes the completion the
     * first match, or null when the lookup returns an empty array.
     */
    fun getDescription(id: String, language: String, completion: (Descriptions?) -> Unit) {
        core.database.run {
            getDescriptions(arrayOf(id), language) { descriptions ->
                completion(descriptions.firstOrNull())
            }
        }
    }
    // endregion



    fun getDescriptions(ids: Array<String>, language: String, completion: (Array<Descriptions>) -> Unit) {
        // DescriptionsLocalLookup receives the ids, the completion, the language and this
        // controller. The parameter order differs from the Observable overload, which takes the
        // language first.
        core.database.run(DescriptionsLocalLookup(ids, completion, language, this))
    }

    /**
     * Only page and limit go into TransactionGetAll.Params; offset is not sent. offset decides the
     * error path and is passed to TransactionFindAllAction, so with offset 0 an error does not
     * fail the stream here.
     */
    fun requestTransactionAll(offset: Int, limit: Int, page: Int): Observable<ArrayList<TransactionObject>> {
        return Observable.create<ArrayList<TransactionObject>> { observableEmitter: ObservableEmitter<ArrayList<TransactionObject>> ->
            val transactionGetAll = TransactionGetAll(params = TransactionGetAll.Params(page, limit))

            // A result is handed to TransactionSaveAction with this controller and the emitter; on
            // that path, that action is the only code holding the emitter.
            NCPCore.instance.network.request(transactionGetAll) { response ->
                response.result?.let { resp ->
                    NCPCore.instance.database.run(TransactionSaveAction(this, resp, observableEmitter))
                }
                response.error?.let { err ->
                    Logger.log(err)
                    // On the first page the error is handed to a database task instead of being emitted
                    if (offset == 0) {
                        NCPCore.instance.database.run(TransactionFindAllAction(limit, offset, observableEmitter))
                    } else {
                        // Any offset other than 0 ends the stream with the server error.
                        observableEmitter.onError(err)
                    }
                }
            }

        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Reads only the database: TransactionGetRunner receives the id, the emitter and this
     * controller, and no request is sent here.
     */
    fun requestTransactionGet(transactionId: String): Observable<TransactionObject> {
        return Observable.create<TransactionObject> { observableEmitter: ObservableEmitter<TransactionObject> ->
            NCPCore.instance.database.run(TransactionGetRunner(transactionId, observableEmitter, this))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fire-and-forget: requestGetBalanceBody runs in a new IO coroutine, and this returns before
     * it starts. getBalance provides the same request as an Observable of the updated row.
     */
    fun requestGetBalance(profileSourceId: String) {

        CoroutineScope(Dispatchers.IO).launch {
            requestGetBalanceBody(profileSourceId)
        }

    }


    fun getBalance(profileSourceId: String): Observable<ProfileSourceObject> {
        return Observable.create<ProfileSourceObject> { emitter ->
            val params = ProfileSourceBalanceGet.Params(profileSourceId)
            val request = ProfileSourceBalanceGet(params)
            NCPCore.getInstance().network.request(request, NetworkController.RequestType.SOCKET, 30L) { response ->
                response.result?.let { result ->
                    // The balance and credit are stored before the row is emitted, so the emission
                    // follows the update. If no row exists for the id, the stream fails.
                    NCPCore.getInstance().database.run(BalanceUpdateAction(profileSourceId, emitter, result, this))
                }

                response.error?.let { error ->
                    Logger.log(error)
                    // An error ends this stream; a result is emitted and completed by
                    // BalanceUpdateAction.
                    emitter.onError(error)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The package-level function must be named in full. Inside the class, an unqualified call with
     * the same Array<String> parameter would resolve to this member and call itself forever.
     */
    fun saveProfileSourceOrder(profileSources: Array<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            nexus.wallet.saveProfileSourceOrder(profileSources)
        }
    }

    /**
     * sourceId defaults to null and is passed in the params as is. Nothing here reads or writes
     * the local database; the descriptions array of the result is emitted directly.
     */
    fun requestGetDescriptions(language: String, sourceId: Array<String>? = null): Observable<Array<Descriptions>> {
        return Observable.create<Array<Descriptions>> { emitter ->
            val params = DescriptionsGet.Params(language, sourceId)
            val request = DescriptionsGet(params)
            NCPCore.getInstance().network.request(
                    request,
                    NetworkController.RequestType.SOCKET,
                    30L
            ) { response ->

                        response.result?.let { result ->
                            emitter.onNext(result.descriptions)
                            emitter.onComplete()
                        }

                        response.error?.let { error ->
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }



    /**
     * Holds the subscriptions started by saveProfile and canTransferMoney. The four-argument
     * subscribe adds each disposable here and removes it when that stream terminates.
     */
    internal val bag = CompositeDisposable()


    /**
     * Upserts one ProfileSourceObject per triple of profile source, Source and Descriptions
     * through the given database handle, publishing an event per row as it goes. A row that throws
     * is logged and skipped, so the returned list holds only rows that saved. With three triples
     * and the second failing, two rows are returned and two events published.
     */
    fun saveProfileSources(
        db: SQLiteDatabase,
        profileSources: Array<Triple<Profile.ProfileSource, Source, Descriptions>>
    ): ArrayList<ProfileSourceObject> {
        val result = ArrayList<ProfileSourceObject>()
        for (r in profileSources) {
            val profileSource = r.first
            val source = r.second
            val description = r.third

            try {
                // An existing row is updated field by field; otherwise a new object keyed by the
                // profile source id is filled with the same fields and inserted.
                var profileSourceObject = ProfileSourceObject.findBy(db, profileSource.id)
                if (profileSourceObject != null) {
                    profileSourceObject.sourceId = profileSource.sourceID
                    profileSourceObject.type = profileSource.type
                    profileSourceObject.balance = profileSource.balance
                    profileSourceObject.credit = profileSource.credit
                    profileSourceObject.currency = profileSource.currency
                    profileSourceObject.createdAt = profileSource.createdAt
                    profileSourceObject.registeredAt = profileSource.registeredAt
                    profileSourceObject.state = profileSource.state
                    profileSourceObject.display = profileSource.display
                    profileSourceObject.source = source
                    profileSourceObject.sourceInfo = description
                    // The save time in epoch milliseconds, converted to Double; it is not taken
                    // from the server.
                    profileSourceObject.updatedAt = System.currentTimeMillis().toDouble()
                    profileSourceObject.update(db)
                    // A "removed" state still updates the row rather than deleting it; only the
                    // event type changes to Delete.
                    if (profileSource.state == "removed") {
                        profileSourceUpdateEvent.accept(NotifyObject(Delete, profileSourceObject))
                    } else {
                        profileSourceUpdateEvent.accept(NotifyObject(Update, profileSourceObject))
                    }
                } else {
                    profileSourceObject = ProfileSourceObject(profileSource.id)
                    profileSourceObject.sourceId = profileSource.sourceID
                    profileSourceObject.type = profileSource.type
                    profileSourceObject.balance = profileSource.balance
                    profileSourceObject.credit = profileSource.credit
                    profileSourceObject.currency = profileSource.currency
                    profileSourceObject.createdAt = profileSource.createdAt
                    profileSourceObject.registeredAt = profileSource.registeredAt
                    profileSourceObject.state = profileSource.state
                    profileSourceObject.display = profileSource.display
                    profileSourceObject.source = source
                    profileSourceObject.sourceInfo = description
                    profileSourceObject.updatedAt = System.currentTimeMillis().toDouble()
                    profileSourceObject.insert(db)
                    if (profileSource.state == "removed") {
                        profileSourceUpdateEvent.accept(NotifyObject(Delete, profileSourceObject))
                    } else {
                        profileSourceUpdateEvent.accept(NotifyObject(Update, profileSourceObject))
                    }
                }
                // Added only after the write and its event have both succeeded.
                result.add(profileSourceObject)
            } catch (ex: Exception) {
                log("WalletController:saveProfileSources", ex.toString())
            }
        }//for

        return result
    }//saveProfileSources

    /**
     * Upserts the profile, then reconciles the stored profile sources with profile.sources, which
     * lists their ids. For example, with stored rows a and b and a profile listing b and c, a is
     * deleted with a Delete event, b is left alone, and c is fetched through profileGetSource.
     * Returns null only if the profile write itself throws.
     */
    internal fun saveProfile(db: SQLiteDatabase, profile: Profile): ProfileObject? {
        var result: ProfileObject? = null
        try {
            var profileObject = ProfileObject.findBy(db, profile.id)
            if (profileObject != null) {
                profileObject.level = profile.level
                profileObject.limits = profile.limits
                profileObject.spent = profile.spent
                profileObject.currency = profile.currency
                profileObject.sources = profile.sources
                profileObject.update(db)
            } else {
                profileObject = ProfileObject(profile.id)
                profileObject.level = profile.level
                profileObject.limits = profile.limits
                profileObject.spent = profile.spent
                profileObject.currency = profile.currency
                profileObject.sources = profile.sources
                profileObject.insert(db)
            }

            // Set before the source reconciliation, so an exception there is logged but the saved
            // profile is still returned and then published by profileUpdate.
            result = profileObject

            //find new ProfileSources
            val newSources = profile.sources
            // findAll reads every stored profile source, not only those belonging to this profile.
            val oldSources = ProfileSourceObject.findAll(db)

            for (oldPSO in oldSources) {
                if(!newSources.contains(oldPSO.id)) {
                    oldPSO.delete(db)
                    profileSourceUpdateEvent.accept(NotifyObject(Delete, oldPSO))
                }
            }

            for (newPS in newSources) {
                val oldPS = oldSources.firstOrNull {
                    it.id == newPS
                }
                if (oldPS == null) {
                    // Started without waiting and with empty handlers, so a fetch error is
                    // ignored. The subscription stays in bag until it ends.
                    profileGetSource(newPS).subscribe({}, {}, {}, bag)
                }
            }

        } catch (ex: Exception) {
            log("WalletController:saveProfile", ex.toString())
        }

        return result
    }//saveProfile

    /**
     * The result list is passed to SaveTransactionAction to fill. Callers get whatever it holds
     * once database.run returns, and transactionUpdate reads its first entry.
     */
    internal fun saveTransaction(transactions: Array<Transaction>): ArrayList<TransactionObject> {
        val result = ArrayList<TransactionObject>()
        NCPCore.instance.database.run(SaveTransactionAction(transactions, result))
        return result
    }//saveTransaction

    /**
     * Wraps a single transaction in an array and returns the same list as the array form.
     */
    internal fun saveTransaction(transaction: Transaction): ArrayList<TransactionObject> = saveTransaction(arrayOf(transaction))

    /**
     * Follows the socket pattern of the intent requests, but with an inline callback and
     * completion and with Types.newParameterizedType for the model types. Its timeout fails with a
     * TimeoutException whose message is just the method name.
     */
    fun requestGetTransfer(transferId: String): Observable<Transfer> {
        @Suppress("DuplicatedCode")
        return Observable.create<Transfer> { emitter ->

            val params = TransferGet.Params(transferId)
            val req = TransferGet(params)

            val network = NCPCore.instance.network
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L
            when (requestType) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        req.id = UUID.randomUUID().toString()

                        val requestModel = RequestModel<TransferGet.Params>(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )

                        val json = network.core.json.adapter<RequestModel<TransferGet.Params>>(
                            Types.newParameterizedType(RequestModel::class.java, TransferGet.Params::class.java)
                        ).toJson(requestModel)

                        log(network.TAG, "request: $json", false)

                        val body: RequestBody =
                            RequestBody.create("UTF-8".toMediaTypeOrNull(), json)
                        var headers: Headers? = null
                        var url: String? = null

                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }

                        val request: Request = Request.Builder()
                            .headers(headers)
                            .post(body)
                            .url(url)
                            .build()

                        val call: Call = network.apiClient.newCall(request)
                        call.enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                emitter.tryOnError(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    val responseModel = network.core.json.adapter<ResponseModel<TransferGet.Response>>(
                                        Types.newParameterizedType(
                                            ResponseModel::class.java,
                                            TransferGet.Response::class.java
                                        )
                                    ).fromJson(response.body?.string().orEmpty())
                                    responseModel?.result?.let { result ->
                                        emitter.onNext(result)
                                        emitter.onComplete()
                                    }
                                    responseModel?.error?.let { error ->
                                        log(error)
                                        emitter.tryOnError(error)
                                    }
                                } catch (ex: Exception) {
                                    emitter.tryOnError(ex)
                                }
                            }
                        })
                    } catch (ex: Exception) {
                        log(network.TAG + ":encode", ex, true)

                        val responseModel = ResponseModel<TransferGet.Response>(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            error = EndpointError.requestEncodeError
                        )
                        responseModel.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        responseModel.error?.let { error ->
                            log(error)
                            emitter.tryOnError(error)
                        }
                    }
                }

                NetworkController.RequestType.SOCKET -> {
                    try {
                        val requestModel = RequestModel<TransferGet.Params>(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        val json = network.core.json.adapter<RequestModel<TransferGet.Params>>(
                            Types.newParameterizedType(RequestModel::class.java, TransferGet.Params::class.java)
                        ).toJson(requestModel)

                        val timeOutTimer = Timer()
                        timeOutTimer.schedule(object : TimerTask() {
                            override fun run() {
                                timeOutTimer.cancel()
                                network.requests.remove(req.id)
                                // The message is exactly req.method, with no suffix, unlike
                                // socketTimeoutTask.
                                emitter.tryOnError(TimeoutException(req.method))
                            }
                        }, timeOut * 1000)

                        val webSocketRequest =
                            NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*json.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timeOut = timeOutTimer,
                                completion = { text: String ->
                                    try {
                                        val responseModel = network.core.json.adapter<ResponseModel<TransferGet.Response>>(
                                            Types.newParameterizedType(
                                                ResponseModel::class.java,
                                                TransferGet.Response::class.java
                                            )
                                        ).fromJson(text)
                                        responseModel?.result?.let { result ->
                                            emitter.onNext(result)
                                            emitter.onComplete()
                                        }
                                        responseModel?.error?.let { error ->
                                            log(error)
                                            emitter.tryOnError(error)
                                        }
                                    } catch (ex: Exception) {
                                        emitter.tryOnError(ex)
                                    }
                                }
                            )

                        network.requests[req.id] = webSocketRequest

                        // not connected yet: the request stays queued until the socket is ready
                        if (network.currentState != NetworkController.ConnectionState.SYNCED &&
                            network.currentState != NetworkController.ConnectionState.CONNECTED
                        ) {
                            network.requests[req.id] = webSocketRequest
                            // Leaves the create body after queuing, so the send below runs only
                            // while connected.
                            return@create
                        }

                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                    } catch (ex: Exception) {
                        log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        val responseModel = ResponseModel<TransferGet.Response>(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            error = EndpointError.requestEncodeError
                        )
                        responseModel.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        responseModel.error?.let { error ->
                            log(error)
                            emitter.tryOnError(error)
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }//requestGetTransfer

    /**
     * Suspends until the database task resumes it. Returns true when any stored profile source has
     * a balance of at least amount, counting a null balance as 0. For example, balances null and
     * 50 give false for amount 60 and true for 50; amount 0 gives true whenever one row exists,
     * and no rows give false. If the coroutine is cancelled first, the later resume is ignored.
     */
    suspend fun checkBalance(amount: Int): Boolean {
        return suspendCancellableCoroutine { obs ->
            core.database.run {
                val sources = ProfileSourceObject.findAll(this)
                obs.resume(sources.any { (it.balance ?: 0) >= amount })
            }
        }
    }

    /**
     * This returns true when a source that can charge or debit comes back. A failed request gives
     * false instead of throwing.
     */
    suspend fun canTransferMoney(): Boolean {
        // Subscribes to the local profileGetSources in the current language.
        // CanTransferMoneyConsumer receives each emitted list together with the continuation; an
        // error resumes with false, and completion does nothing. The subscription is kept in bag.
        return suspendCancellableCoroutine { obs ->
            profileGetSources(NCPCore.currentLanguage).subscribe(CanTransferMoneyConsumer(obs), {
                obs.resume(false)
            }, {}, bag)
        }
    }
}
