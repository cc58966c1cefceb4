/*
 * Decodes a raw transaction-get response string and delivers the outcome to an RxJava emitter. A
 * null string or a null decode falls back to a model carrying requestDecodeError. Otherwise, the
 * decoded model's result is saved through WalletController, and its first saved TransactionObject
 * is emitted and the stream completed. Any error in the model is logged and sent to onError. If
 * any exception is thrown inside the try, including from saving or emitting, the handler builds a
 * requestDecodeError model and runs the same steps.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.WalletController.WalletControllerError
import nexus.wallet.methods.transaction.TransactionGet
import nexus.wallet.models.TransactionObject

/**
 * The class is itself a (String?) -> Unit function, so it can be passed wherever a response-string
 * callback is expected.
 */
class TransactionGetResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: WalletController,
    private val database: SQLiteDatabase,
    private val emitter: ObservableEmitter<TransactionObject>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This model is built up front so the elvis below can use it both when responseData is
            // null and when fromJson returns null.
            val errorResponse = ResponseModel<TransactionGet.Response?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            (responseData
                ?.run {
                    val responseType = TransactionGetResponseType().type
                    val jsonAdapter: JsonAdapter<*> = networkController.core.json.adapter<Any>(responseType)

                    @Suppress("UNCHECKED_CAST")
                    jsonAdapter.fromJson(this) as ResponseModel<TransactionGet.Response?>?
                }
                    ?: errorResponse)
                .apply {
                    this.result
                        ?.run {
                            // The nested run only re-scopes the same result. If saveTransaction
                            // returns null or an empty collection, the outcome is
                            // transactionSaveError.
                            this
                                .run {
                                    controller.saveTransaction(this)
                                        ?.firstOrNull()
                                        ?.run {
                                            emitter.onNext(this)
                                            emitter.onComplete()
                                        }
                                        ?: run { emitter.onError(WalletControllerError.transactionSaveError.error) }
                                }
                        }
                    // This block runs after the result block whatever that block did. The error is
                    // sent to onError, so it must be a Throwable.
                    this.error
                        ?.run {
                            Logger.log(this)
                            emitter.onError(this)
                        }
                }
        } catch (ex: Exception) {
            // The last flag is false only when the failed request is itself the PostEndpointErrors
            // method.
            Logger.log(
                networkController.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            @Suppress("UNCHECKED_CAST")
            ResponseModel<TransactionGet.Response?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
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
