package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.jakewharton.rxrelay3.PublishRelay
import com.squareup.moshi.Types
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.core.util.Logger.Companion.log
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType.Delete
import nexus.core.util.NotifyType.Update
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Profile
import nexus.wallet.common.Source
import nexus.wallet.common.Transaction
import nexus.wallet.common.Transfer
import nexus.wallet.methods.transfer.TransferGet
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

class WalletController: AnyController() {

    enum class WalletControllerError(var code: Int) {
        currentAccountNotFound(0),
        profileNotFound(1),
        sourceNotFound(2),
        profileSaveError(3),
        transactionSaveError(4),
        descriptionsNotFound(5),
        profileSourceSaveError(5);
        /**
         * Each constant builds its Throwable once, so every use of error shares the same instance
         * and the same stack trace.
         */
        val error: Throwable = Throwable(name)
    }//WalletControllerError

    /**
     * PublishRelay does not replay, so a subscriber added after an event never sees it. It never
     * terminates, so an error cannot end it.
     */
    private var profileSourceUpdateEvent: PublishRelay<NotifyObject<ProfileSourceObject>> = PublishRelay.create()
    /**
     * This holds the fire-and-forget subscriptions started in this class. Disposing it cancels the
     * ones still running.
     */
    internal val bag = CompositeDisposable()


    /**
     * Each entry is inserted or updated by id in its own try block, so a failing entry is logged
     * and left out of the result while the rest are still saved. The result keeps the input order.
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
                    // updatedAt is the local clock in milliseconds, not a value from the server.
                    profileSourceObject.updatedAt = System.currentTimeMillis()
                    profileSourceObject.update(db)
                    // A source whose state is "removed" is still written to the database. Only the
                    // emitted event differs, being Delete instead of Update, and it fires after
                    // the write.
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
                    profileSourceObject.updatedAt = System.currentTimeMillis()
                    profileSourceObject.insert(db)
                    if (profileSource.state == "removed") {
                        profileSourceUpdateEvent.accept(NotifyObject(Delete, profileSourceObject))
                    } else {
                        profileSourceUpdateEvent.accept(NotifyObject(Update, profileSourceObject))
                    }
                }
                result.add(profileSourceObject)
            } catch (ex: Exception) {
                log("WalletController:saveProfileSources", ex.toString())
            }
        }//for

        return result
    }//saveProfileSources

    /**
     * This returns null only if the profile itself fails to load or save. result is set before the
     * sources are reconciled, so an exception during that step still returns the saved profile.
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

            result = profileObject

            //find new ProfileSources
            val newSources = profile.sources
            // This reads every stored source row, not only those of this profile. Any row whose id
            // is missing from profile.sources is deleted below.
            val oldSources = ProfileSourceObject.findAll(db)

            for (oldPSO in oldSources) {
                if(!newSources.contains(oldPSO.id)) {
                    // The row is deleted before its Delete event is sent, so listeners see the
                    // object after it has left the database.
                    oldPSO.delete(db)
                    profileSourceUpdateEvent.accept(NotifyObject(Delete, oldPSO))
                }
            }

            for (newPS in newSources) {
                val oldPS = oldSources.firstOrNull {
                    it.id == newPS
                }
                if (oldPS == null) {
                    // Unknown source ids are fetched without waiting, and errors are swallowed by
                    // the empty handler. saveProfile returns before these fetches finish.
                    profileGetSource(newPS).subscribe({}, {}).addTo(bag)
                }
            }

        } catch (ex: Exception) {
            log("WalletController:saveProfile", ex.toString())
        }

        return result
    }//saveProfile

    /**
     * Each transaction is inserted or replaced by id with the whole payload. A failing entry is
     * logged and skipped, and the rest are still saved.
     */
    internal fun saveTransaction(transactions: Array<Transaction>): ArrayList<TransactionObject> {
        val result = ArrayList<TransactionObject>()
        NCPCore.instance.database.run { db ->
            for (transaction in transactions) {
                try {
                    var transactionObject = TransactionObject.findBy(db, transaction.id)
                    if (transactionObject != null) {
                        transactionObject.transaction = transaction
                        transactionObject.update(db)
                    } else {
                        transactionObject = TransactionObject(transaction.id)
                        transactionObject.transaction = transaction
                        transactionObject.insert(db)
                    }
                    result.add(transactionObject)
                } catch (ex: Exception) {
                    log("WalletController:saveTransaction", ex.toString())
                }
            }
        }
        return result
    }//saveTransaction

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
                            RequestBody.create(MediaType.parse("UTF-8"), json)
                        var headers: Headers? = null
                        var url: String? = null

                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = network.defaultConfig.getHeaders(protected = false, insecure = true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                protected = requestType == NetworkController.RequestType.HTTP_AUTH,
                                insecure = true,
                                apiKey = network.defaultConfig.apiKey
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
                                    val responseModel = network.core.json.adapter<ResponseModel<TransferGet.Params, TransferGet.Response>>(
                                        Types.newParameterizedType(
                                            ResponseModel::class.java,
                                            TransferGet.Params::class.java,
                                            TransferGet.Response::class.java
                                        )
                                    ).fromJson(response.body()?.string().orEmpty())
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

                        val responseModel = ResponseModel<TransferGet.Params, TransferGet.Response>(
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

                        // The timer fires once after timeOut * 1000 ms, which is 30,000 ms. It
                        // drops the pending entry from network.requests and fails the stream with
                        // a TimeoutException carrying the method name. It uses tryOnError, so
                        // nothing is thrown if the stream has already finished.
                        val timeOutTimer = Timer()
                        timeOutTimer.schedule(object : TimerTask() {
                            override fun run() {
                                timeOutTimer.cancel()
                                network.requests.remove(req.id)
                                emitter.tryOnError(TimeoutException(req.method))
                            }
                        }, timeOut * 1000)

                        val webSocketRequest =
                            NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*json.toByteArray(Charsets.UTF_8)),
                                sent = false,
                                timer = timeOutTimer,
                                response = { text: String ->
                                    try {
                                        val responseModel = network.core.json.adapter<ResponseModel<TransferGet.Params, TransferGet.Response>>(
                                            Types.newParameterizedType(
                                                ResponseModel::class.java,
                                                TransferGet.Params::class.java,
                                                TransferGet.Response::class.java
                                            )
                                        ).fromJson(text)
                                        // If a reply has both a result and an error, the stream
                                        // completes first and the later tryOnError is ignored. If
                                        // it has neither, the stream stays open until the timeout
                                        // fires.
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

                        // The request is registered under req.id before anything is sent, so the
                        // response callback can be found by id. This branch does not reassign
                        // req.id, so it keeps the value TransferGet gave it.
                        network.requests[req.id] = webSocketRequest

                        // not connected yet: the request stays queued until the socket is ready
                        if (network.currentState != NetworkController.ConnectionState.SYNCED &&
                            network.currentState != NetworkController.ConnectionState.CONNECTED
                        ) {
                            network.requests[req.id] = webSocketRequest
                            // Returning here leaves the emitter open with sent still false. Only a
                            // later response or the timeout will finish the stream.
                            return@create
                        }

                        network.socket.sendRequest(webSocketRequest.byteString)
                        // The request is marked sent only after sendRequest returns. If
                        // sendRequest throws, the catch below fails the stream with
                        // requestEncodeError.
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                    } catch (ex: Exception) {
                        log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        // This model carries only an error, so the result branch never runs. This
                        // path always ends in tryOnError with requestEncodeError.
                        val responseModel = ResponseModel<TransferGet.Params, TransferGet.Response>(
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
     * This returns true only when one single source covers the amount; balances are not added
     * together. For example, balances of 40 and 70 with an amount of 100 give false. With no
     * stored sources it returns false.
     */
    suspend fun checkBalance(amount: Int): Boolean {
        return suspendCancellableCoroutine { obs ->
            core.database.run { db ->
                val sources = ProfileSourceObject.findAll(db)
                obs.resume(sources.any { it.balance >= amount })
            }
        }
    }

    /**
     * This returns true when at least one source comes back. A failed request gives false instead
     * of throwing.
     */
    suspend fun canTransferMoney(): Boolean {
        return suspendCancellableCoroutine { obs ->
            profileGetSources(NCPCore.currentLanguage).subscribe({ sources ->
                obs.resume(sources.isNotEmpty())
            }, {
                obs.resume(false)
            }).addTo(bag)
        }
    }
}//WalletController
