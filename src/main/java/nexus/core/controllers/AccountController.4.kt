package nexus.core.controllers

import com.squareup.moshi.Types
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeoutException
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Resolves accounts by id from the in-memory cache, then the database, then the network.
 */
class AccountController : AnyController() {

    /**
     * Кеш.
     */
    private val cachedAccounts = HashMap<String, CacheAccount>()

    /**
     * Класс для хранения информации об аккаунте в кеше.
     */
    class CacheAccount(
        var accountObject: AccountObject,
        var timeStamp: Long = System.currentTimeMillis()
    )

    /**
     * Класс ошибок контроллера аккаунта.
     */
    enum class AccountErrors(var code: Int) {
        /**
         * Не удалось найти текущий аккаунт.
         */
        currentAccountNotFound(0),

        /**
         * Не удалось найти настройки для текущего аккаунта.
         */
        currentAccountSettingsNotFound(1),

        /**
         * Аккаунт не найден.
         */
        accountNotFound(2),

        /**
         * Настройки не найдены.
         */
        settingsNotFound(2);

        // Built once per constant, so every failure with the same code gets the same Throwable
        // instance, whose stack trace points at enum initialisation rather than at the failing
        // call.
        val error: Throwable = Throwable(name)
    }

    /**
     * Метод для получения информации об аккаунте.
     * Получение аккаунта идет в 3 этапа:
     * 1) Попытка получить из кеша
     * 2) Если нет в кеше, то ищем в БД
     * 3) Если нет в БД - то в сети.
     *
     * @param accountId - Id аккаунта.
     * @return - AccountObject.
     */
    fun getAccount(accountId: String): Observable<AccountObject> {
        // обновление информации об аккаунте
        updateAccountGetInfo(accountId)

        // The cache, database and network lookups run on each subscription, not when getAccount is
        // called; updateAccountGetInfo above runs at call time even if nobody subscribes.
        return Observable.create { obs ->
            val account: CacheAccount? = cachedAccounts[accountId]
            // пытаемся получить аккаунт из кеша
            if (account != null) {
                // если аккаунт есть в кеше, то отдаем его.
                account.timeStamp = System.currentTimeMillis()
                // The timestamp is refreshed on each cache hit, so it holds the last access time,
                // not the load time.
                obs.onNext(account.accountObject)
                obs.onComplete()
            } else {
                // если не нашли в кеше, то ищем в БД.
                var dbAccount: AccountObject? = null
                // dbAccount is read right after this call, so the block must have run by the time
                // it returns.
                NCPCore.getInstance().database.run {
                    dbAccount = it.getAccount(accountId)
                }
                // если нашли в БД
                if (dbAccount != null) {
                    // dbAccount is a var captured by the lambda above, so it cannot be smart-cast;
                    // the local copy gives a non-null value.
                    val acc = dbAccount!!
                    // кешируем его.
                    cachedAccounts[accountId] = CacheAccount(acc)
                    obs.onNext(acc)
                    obs.onComplete()
                } else {
                    // если нет в БД, то идем в сеть.
                    val request = GetProfile(GetProfile.Params(arrayOf(accountId)))
                    val network = NCPCore.getInstance().network
                    val type: NetworkController.RequestType =
                        NetworkController.RequestType.SOCKET
                    // In seconds; the schedule call multiplies it by 1000, so 30 gives 30000 ms.
                    val timeout = 30L
                    var e: Exception? = null

                    // обработка ответа на запрос профиля
                    fun handleResponse(responseModel: ResponseModel<GetProfile.Response>) {
                        responseModel.result?.let {

                            val response: GetProfile.Response = it

                            // Only the first profile is used. A null or empty profiles list counts
                            // as the account not being found.
                            response.profiles?.firstOrNull()?.let { profile ->
                                // сохраняем профиль в БД и отдаем аккаунт
                                NCPCore.getInstance().database.run { db ->
                                    val profileAccount = db.saveProfile(profile)
                                    // The emitted value is what saveProfile returns, not the raw
                                    // profile. Only the database hit path puts an entry into
                                    // cachedAccounts.
                                    obs.onNext(profileAccount)
                                    obs.onComplete()
                                }
                            } ?: kotlin.run {
                                // Plain onError here. This path is reached only when result is
                                // non-null, before the error check below.
                                obs.onError(AccountErrors.accountNotFound.error)
                            }
                        }

                        responseModel.error?.let {
                            es -> Logger.log(es)
                            // If a response carries both result and error, the result path has
                            // already terminated the emitter, so tryOnError returns false here
                            // instead of passing the error to the global RxJava handler.
                            obs.tryOnError(es)
                        }
                    }

                    when (type) {
                        NetworkController.RequestType.HTTP_DEFAULT,
                        NetworkController.RequestType.HTTP_AUTH,
                        NetworkController.RequestType.HTTP -> try {
                            // Создание Id запроса
                            request.id = UUID.randomUUID().toString()
                            // упаковка RequestModel
                            val requestModel =
                                RequestModel(
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params
                                )
                            // сериализация
                            val body = network.core.json.adapter<RequestModel<GetProfile.Params>>(
                                Types.newParameterizedType(RequestModel::class.java, GetProfile.Params::class.java)
                            ).toJson(
                                requestModel
                            )
                            Logger.log(network.TAG, "request: $body", false)
                            // данные для формирования заголовков
                            val headers: Headers
                            val url: String
                            // если это хттп запрос без авторизации - используем дефолтный конфиг.
                            if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                                headers = network.defaultConfig.getHeaders(false, true)
                                    url = network.defaultConfig.httpUrl
                            } else {
                                // иначе используем конфиг аккаунта
                                headers = network.accountConfig.getHeaders(
                                    type == NetworkController.RequestType.HTTP_AUTH, true,
                                    network.defaultConfig.apiKey
                                )
                                url = network.accountConfig.httpUrl
                            }
                            // создаем запрос на основе заголовков и url
                            val req = Request.Builder()
                                .headers(headers)
                                .post(
                                    RequestBody.create(
                                        MediaType.parse("UTF-8"), body
                                    )
                                )
                                .url(url)
                                .build()
                            // отправляем запрос и вызываем обработчик ответа.
                            network.apiClient.newCall(req)
                                .enqueue(object : Callback {
                                    override fun onFailure(call: Call, ex: IOException) {
                                        Logger.log("${network.TAG}:response", ex, true)
                                        obs.tryOnError(ex)
                                    }

                                    // If the body is null or fromJson returns null, handleResponse
                                    // is not called and nothing reaches the emitter from this
                                    // callback.
                                    override fun onResponse(call: Call, response: Response) {
                                        response.body()?.string()?.let { json ->
                                            network.core.json.adapter<ResponseModel<GetProfile.Response>>(
                                                Types.newParameterizedType(
                                                    ResponseModel::class.java,
                                                    GetProfile.Response::class.java
                                                )
                                            ).fromJson(json)?.let { handleResponse(it) }
                                        }
                                    }
                                })
                        } catch (epx: Exception) {
                            // если ошибка на уровне упаковки.
                            Logger.log("${network.TAG}:encode", epx, true)
                            handleResponse(
                                ResponseModel(
                                    request.method,
                                    request.id,
                                    request.version,
                                    null,
                                    EndpointError.requestEncodeError
                                )
                            )
                        }
                        // если socket
                        NetworkController.RequestType.SOCKET -> try {
                            // упаковываем на основе request
                            val requestModel =
                                RequestModel(
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params
                                )
                            // serialize
                            val decoded =
                                network.core.json.adapter<RequestModel<GetProfile.Params>>(
                                    Types.newParameterizedType(RequestModel::class.java, GetProfile.Params::class.java)
                                ).toJson(
                                    requestModel
                                )
                            // A separate Timer for each request; it is also handed to the
                            // WebSocketRequest below.
                            val timer = Timer()
                            // время истечения запроса.
                            timer.schedule(
                                object : TimerTask() {
                                    override fun run() {
                                        // Cancelling the Timer from inside its own task ends its
                                        // background thread once this one-shot task finishes.
                                        timer.cancel()
                                        network.requests.remove(request.id)
                                        // tryOnError because the response handler may already have
                                        // completed the emitter; then the timeout is dropped
                                        // without reaching the global handler.
                                        obs.tryOnError(TimeoutException(request.method))
                                    }
                                }, timeout * 1000
                            )
                            // формируем websocket запрос, с обработчиком ответа
                            val exchangeRequest = NetworkController.WebSocketRequest(
                                request.id,
                                ByteString.of(*decoded.toByteArray(Charsets.UTF_8)),
                                false,
                                timer
                            ) { json: String ->
                                network.core.json.adapter<ResponseModel<GetProfile.Response>>(
                                    Types.newParameterizedType(
                                        ResponseModel::class.java,
                                        GetProfile.Response::class.java
                                    )
                                ).fromJson(json)?.let { handleResponse(it) }
                            }
                            // кладем его в requests для ожидания ответа
                            network.requests[request.id] = exchangeRequest

                            // если синк то отпреавляем сразу.
                            if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                                // The WebSocketRequest is already stored in network.requests under
                                // request.id before this send. When the state is neither SYNCED
                                // nor CONNECTED, it stays there with sent left false.
                                network.socket.sendRequest(exchangeRequest.byteString)
                                exchangeRequest.sent = true
                                network.requests[request.id] = exchangeRequest
                                Logger.log(
                                    network.TAG, "sendRequest: $decoded", false,
                                    Logger.LogType.Debug
                                )
                            } else
                                network.requests[request.id] = exchangeRequest
                        } catch (epx: Exception) {
                            // если ошибка на уровне упаковки.
                            e = epx
                        }
                        else -> {
                        }
                    }
                    // e is set only when building the socket request throws. It is reported
                    // through handleResponse as requestEncodeError, so the subscriber gets the
                    // error.
                    e?.let {
                        Logger.log(network.TAG, it.message ?: it.toString(), request.method, true)
                        handleResponse(
                            ResponseModel(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestEncodeError
                            )
                        )
                    }
                }
            }
        }
    }

}
