/*
 * Handles the OkHttp reply to a get-account-by-username request and ends the caller suspended on a
 * CancellableContinuation<AccountObject?>. Each path ends with a
 * ResponseModel<AccountGetInfo.Response>, either decoded or built locally. A result is passed with
 * the continuation to a SaveAccountInfoAction run on the account controller's database. An error
 * is logged and the caller is resumed with null. Transport failure, a non-2xx status, a missing
 * body, a null decode and a thrown decode exception all become EndpointError.requestNetworkError,
 * carrying the request's method, id and version.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The network controller supplies the log tag and the JSON adapter factory, and the request's
 * method, id and version are copied into every locally built error model.
 */
internal class AccountGetByUsernameCallback(
    private val network: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val accountController: AccountController,
    private val continuation: CancellableContinuation<AccountObject?>
) : Callback {

    /**
     * OkHttp calls this when no response was obtained, for example on a connection failure, a
     * timeout or a cancellation, so the error model has to be built here.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(
            "${network.TAG}:onFailure", e, true
        )
        var decodeError =
            ResponseModel<AccountGetInfo.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )
        // Uses the same result-then-error shape as the decoded path; the save step runs only if
        // this model carries a result.
        decodeError.result?.run {
            accountController.core.database.run(
                SaveAccountInfoAction(
                    continuation,
                    accountController,
                    this
                )
            )
        }
        // The error branch resumes the caller with null, so a failed lookup yields no account
        // rather than an exception.
        decodeError.error?.run {
            Logger.log("getAccountByUsername", this)
            // onError
            continuation.resume(
                null
            )
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // ResponseBody.string() reads and closes the body and can only be consumed once, so data
        // is the single copy used for both the log and the decode.
        val data = response.body?.string()
        Logger.log(
            tag = network.TAG,
            message = "responseBody: $data"
        )
        // Only a 2xx status with a body is decoded; for example, a 404 or a null body goes to the
        // else branch and becomes a network error.
        if (response.isSuccessful && data != null) {
            try {
                // The TypeToken subclass keeps the ResponseModel<AccountGetInfo.Response> type
                // argument that erasure would otherwise drop, and .type hands it to the adapter
                // factory.
                val typeToken =
                    AccountGetByUsernameResponseTypeToken()
                        .type
                val jsonAdapter: JsonAdapter<Any> =
                    network.core.json.adapter(typeToken)
                // fromJson returns null for a JSON null literal, which is handled below, while
                // malformed JSON throws and lands in the catch.
                val decoded =
                    jsonAdapter.fromJson(data) as ResponseModel<AccountGetInfo.Response>?
                decoded?.result?.run {
                    // A decoded result is handed, together with the continuation, to
                    // SaveAccountInfoAction on the controller's database.
                    accountController.core.database.run(
                        SaveAccountInfoAction(
                            continuation,
                            accountController,
                            this
                        )
                    )
                }
                // A server error inside a well-formed payload ends the caller with null, just as a
                // transport failure does.
                decoded?.error?.run {
                    Logger.log("getAccountByUsername", this)
                    // onError
                    continuation.resume(
                        null
                    )
                }
                // A null decode has neither a result nor an error, so an error model is built here
                // to make sure the continuation is still resumed.
                if (decoded == null) {
                    val decodeError =
                        ResponseModel<AccountGetInfo.Response>(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError.requestNetworkError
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
            } catch (e: Exception) {
                // Catches malformed JSON and a failed cast alike; both are logged under the decode
                // tag but reported to the caller as a network error, not a decode error.
                Logger.log(
                    "${network.TAG}:decode", e, true
                )
                var decodeError =
                    ResponseModel<AccountGetInfo.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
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
        } else {
            // Reached on a non-2xx status or a null body; the body text is not inspected.
            var decodeError =
                ResponseModel<AccountGetInfo.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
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
