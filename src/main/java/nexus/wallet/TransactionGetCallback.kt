/*
 * Handles the OkHttp reply to a transaction-get request and turns it into signals on an RxJava
 * emitter. Every path does the same thing once it has a ResponseModel. If the model has a result,
 * it is saved through the WalletController, and the first saved TransactionObject is emitted and
 * the stream completed. If the model has an error, it is logged and passed to onError. The local
 * model carries requestNetworkError, plus the request's method, id and version, in four cases: a
 * transport failure, a non-success status, a missing body, or an exception during decoding.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.WalletController.WalletControllerError
import nexus.wallet.methods.transaction.TransactionGet
import nexus.wallet.models.TransactionObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The request is kept only for its method, id and version, which are copied into every
 * ResponseModel built here rather than decoded.
 */
class TransactionGetCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: WalletController,
    private val database: SQLiteDatabase,
    private val emitter: ObservableEmitter<TransactionObject>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // OkHttp calls this when the call could not complete, so there is no body and the outcome
        // model is built locally.
        Logger.log("${networkController.TAG}:onFailure", e, true)
        @Suppress("UNCHECKED_CAST")
        ResponseModel<TransactionGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).apply {
            // If saveTransaction returns null or an empty collection, firstOrNull is null and the
            // elvis branch emits transactionSaveError. The inner run returns Unit, so the elvis
            // never fires after a successful emit.
            this.result
                ?.run {
                    controller.saveTransaction(this)
                        ?.firstOrNull()
                        ?.run {
                            emitter.onNext(this)
                            emitter.onComplete()
                        }
                        ?: run { emitter.onError(WalletControllerError.transactionSaveError.error) }
                }
            // This check does not depend on the result check above. The error is handed to
            // onError, so it must be a Throwable.
            this.error
                ?.run {
                    Logger.log(this)
                    emitter.onError(this)
                }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and can be called only once, so the text is kept in a
        // local for both logging and decoding.
        val responseBody = response.body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // A non-success status or a null body skips decoding and goes to the else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                val type = TransactionGetResponseType().type
                val adapter: JsonAdapter<*> = networkController.core.json.adapter<Any>(type)

                // If fromJson yields null, a requestNetworkError model with the request's
                // identifiers is used instead.
                @Suppress("UNCHECKED_CAST")
                val decodedResponse = adapter.fromJson(responseBody) as ResponseModel<TransactionGet.Response?>?
                val responseModel = decodedResponse
                    ?: ResponseModel<TransactionGet.Response?>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                responseModel
                    .apply {
                        this.result
                            ?.run {
                                controller.saveTransaction(this)
                                    ?.firstOrNull()
                                    ?.run {
                                        emitter.onNext(this)
                                        emitter.onComplete()
                                    }
                                    ?: run { emitter.onError(WalletControllerError.transactionSaveError.error) }
                            }
                        this.error
                            ?.run {
                                Logger.log(this)
                                emitter.onError(this)
                            }
                    }
            } catch (ex: Exception) {
                // This catches malformed JSON, and also any exception thrown by saveTransaction or
                // the emitter calls above, because they run inside the same try.
                Logger.log("${networkController.TAG}:decode", ex, true)
                ResponseModel<TransactionGet.Response?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).apply {
                    this.result
                        ?.run {
                            controller.saveTransaction(this)
                                ?.firstOrNull()
                                ?.run {
                                    emitter.onNext(this)
                                    emitter.onComplete()
                                }
                                ?: run { emitter.onError(WalletControllerError.transactionSaveError.error) }
                        }
                    this.error
                        ?.run {
                            Logger.log(this)
                            emitter.onError(this)
                        }
                }
            }
        } else {
            // A non-success or body-less response gets requestNetworkError, the same code
            // onFailure uses.
            @Suppress("UNCHECKED_CAST")
            ResponseModel<TransactionGet.Response?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).apply {
                this.result
                    ?.run {
                        controller.saveTransaction(this)
                            ?.firstOrNull()
                            ?.run {
                                emitter.onNext(this)
                                emitter.onComplete()
                            }
                            ?: run { emitter.onError(WalletControllerError.transactionSaveError.error) }
                    }
                this.error
                    ?.run {
                        Logger.log(this)
                        emitter.onError(this)
                    }
            }
        }
    }
}
