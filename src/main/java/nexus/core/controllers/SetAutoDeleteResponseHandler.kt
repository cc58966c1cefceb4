/*
 * Turns the reply text for a set-auto-delete request into one terminal event on an RxJava emitter.
 * invoke decodes the text into ResponseModel<SetAutoDelete.Response>. On a result, it tells
 * AccountController that auto-delete is on, then emits the result and completes. Null text, a null
 * decode or any exception falls back to a model built with requestDecodeError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.SetAutoDelete
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * The handler is called as a function with the reply text. days comes from the request, not from
 * the reply, and is echoed into the local notification.
 */
internal class SetAutoDeleteResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val days: Int,
    private val emitter: ObservableEmitter<SetAutoDelete.Response>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // This fallback is built before parsing but is only used when there is no text or the
            // adapter yields null.
            val response = ResponseModel<SetAutoDelete.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val responseType = SetAutoDeleteResponseType().type
                val adapter = networkController.core.json.adapter<ResponseModel<SetAutoDelete.Response>>(responseType)
                adapter.fromJson(responseData)?.let {
                    it.result?.let {
                        // The notification goes out before onNext, so it is issued before
                        // subscribers hear of success; for example, days = 30 gives
                        // UserAutoDelete(enabled = true, days = 30).
                        accountController.notifyUserAutoDelete(
                            params = AutoDeleteNotify.Params(
                                autoDelete = AutoDeleteNotify.UserAutoDelete(
                                    enabled = true,
                                    days = days
                                )
                            )
                        )
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // If a model carries both result and error, the emitter has already completed
                    // here, so tryOnError returns false and the error goes nowhere.
                    it.error?.let {
                        emitter.tryOnError(it)
                    }
                    // Returning here stops the decode-error fallback below from also firing once a
                    // parsed model has been handled.
                    return
                }
            }
            response.result?.let {
                accountController.notifyUserAutoDelete(
                    params = AutoDeleteNotify.Params(
                        autoDelete = AutoDeleteNotify.UserAutoDelete(
                            enabled = true,
                            days = days
                        )
                    )
                )
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        } catch (ex: Exception) {
            // Any exception thrown while decoding lands here; send is false only when the failed
            // request is itself PostEndpointErrors.
            Logger.log(
                tag = networkController.TAG,
                message = ex.message ?: ex.toString(),
                method = request.method,
                send = (request.method != PostEndpointErrors.method)
            )
            val response = ResponseModel<SetAutoDelete.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            response.result?.let {
                accountController.notifyUserAutoDelete(
                    params = AutoDeleteNotify.Params(
                        autoDelete = AutoDeleteNotify.UserAutoDelete(
                            enabled = true,
                            days = days
                        )
                    )
                )
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
