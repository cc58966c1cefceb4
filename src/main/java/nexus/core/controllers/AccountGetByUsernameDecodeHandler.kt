/*
 * Decodes a raw response string for the get-account-by-username request and finishes the caller's
 * CancellableContinuation<AccountObject?>. Unlike the OkHttp callback, it reports each failure as
 * EndpointError.requestDecodeError: a null input, a JSON null and a thrown exception all count. A
 * decoded or fallback result is saved through SaveAccountInfoAction on the account controller's
 * database. An error is logged and the caller is resumed with null.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.models.AccountObject
import nexus.core.util.Logger

/**
 * Being a (String?) -> Unit, an instance is invoked directly with the body text.
 */
internal class AccountGetByUsernameDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val network: NetworkController,
    private val accountController: AccountController,
    private val continuation: CancellableContinuation<AccountObject?>
) : (String?) -> Unit {
    override fun invoke(data: String?) {
        try {
            // Built before the null check so that the null-data branch and a null decode share the
            // same fallback model.
            val decodeError = ResponseModel<AccountGetInfo.Response>(
                request.method,
                request.id, request.version,
                error = EndpointError.requestDecodeError
            )
            if (data != null) {
                val typeToken =
                    AccountGetByUsernameResponseTypeToken()
                        .type
                val jsonAdapter: JsonAdapter<Any> =
                    network.core.json.adapter(typeToken)
                val decoded =
                    jsonAdapter.fromJson(data) as ResponseModel<AccountGetInfo.Response>?
                val response = decoded ?: decodeError
                response.result?.run {
                    accountController.core.database.run(
                        SaveAccountInfoAction(
                            continuation,
                            accountController,
                            this
                        )
                    )
                }
                response.error?.run {
                    Logger.log("getAccountByUsername", this)
                    // onError
                    continuation.resume(
                        null
                    )
                }

            } else {
                // A null input never reaches the adapter and goes straight to the decode-error
                // model.
                decodeError.result?.run {
                    accountController.core.database.run(
                        SaveAccountInfoAction(
                            continuation,
                            accountController,
                            this
                        )
                    )
                }
                decodeError.error?.run {
                    Logger.log("getAccountByUsername", this)
                    // onError
                    continuation.resume(
                        null
                    )
                }
            }
        } catch (throwable: Exception) {
            // The message falls back to toString() when the exception has none, and send is false
            // only when this request's method is PostEndpointErrors.method.
            Logger.log(
                tag = network.TAG,
                message = throwable.message ?: throwable.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )

            var decodeError =
                ResponseModel<AccountGetInfo.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestDecodeError
                )
            decodeError.result?.run {
                accountController.core.database.run(
                    SaveAccountInfoAction(
                        continuation,
                        accountController,
                        this
                    )
                )
            }
            decodeError.error?.run {
                Logger.log("getAccountByUsername", this)
                // onError
                continuation.resume(
                    null
                )
            }
        }
    }
}
