/*
 * Turns the OkHttp reply to a GetProfile request into signals on an RxJava emitter of
 * AccountObject. A decoded body is used as returned. Transport failures, non-2xx or bodiless
 * replies, a null decode and decode exceptions each become a locally built ResponseModel carrying
 * requestNetworkError. Every path then applies the same dispatch. The first profile of a result
 * goes to SaveProfileAction on the core database, a result without a profile fails with
 * accountNotFound, and any error is logged and passed to tryOnError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The network controller supplies the log tag and the JSON instance. The request supplies the
 * method, id and version echoed into synthesized responses.
 */
class GetProfileCallback constructor(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: AccountController,
    private val emitter: ObservableEmitter<AccountObject>
) : Callback {
    /**
     * OkHttp calls this when no HTTP response was obtained, such as on a connection failure, a
     * timeout or a cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(
            "${networkController.TAG}:onFailure",
            e,
            true
        )

        // Echoes the request's method, id and version and sets requestNetworkError; no result
        // argument is passed.
        val response = ResponseModel<GetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )

        // The result and error checks are independent rather than if/else. The error check runs
        // after the result check whatever that check did.
        response.result?.also { result ->
            result.profiles?.firstOrNull()
                .also { profile ->
                    if (profile != null) {
                        NCPCore.instance.database.run(
                            SaveProfileAction(
                                controller,
                                profile,
                                emitter
                            )
                        )
                    } else {
                        // Unlike tryOnError, onError hands the throwable to the RxJavaPlugins
                        // global handler when the emitter is already disposed.
                        emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                    }
                }
        }

        response.error?.also { error ->
            Logger.log(error)
            // When the emitter is disposed or already terminated, tryOnError returns false and
            // drops the error instead of routing it globally.
            emitter.tryOnError(error)
        }
    }

    /**
     * OkHttp invokes this for every HTTP response, 4xx and 5xx included, so success is checked
     * explicitly below.
     */
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it, so the body is read once here
        // and reused for logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // isSuccessful means a status from 200 to 299. For example, a 404, or a 200 with no body,
        // falls through to the synthesized network error at the end.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The Gson TypeToken keeps the full generic type
                // ResponseModel<GetProfile.Response>, which selects the matching Moshi adapter.
                val resType = GetProfileResponseToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<GetProfile.Response>> =
                    networkController.core.json.adapter(resType)

                val responseObject: ResponseModel<GetProfile.Response>? =
                    jsonAdapter.fromJson(responseBody)

                // Moshi's fromJson yields null when the body is the JSON literal null, and that
                // case is reported as a network error.
                if (responseObject != null) {
                    // Only the first profile of a decoded result is saved; any further profiles
                    // are ignored.
                    responseObject.result?.also { result ->
                        result.profiles?.firstOrNull()
                            .also { profile ->
                                if (profile != null) {
                                    NCPCore.instance.database.run(
                                        SaveProfileAction(
                                            controller,
                                            profile,
                                            emitter
                                        )
                                    )
                                } else {
                                    emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                                }
                            }
                    }

                    // A server error in the decoded body is forwarded as is, not replaced by
                    // requestNetworkError.
                    responseObject.error?.also { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                } else {
                    val decodeResponse = ResponseModel<GetProfile.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )

                    decodeResponse.result?.also { result ->
                        result.profiles?.firstOrNull()
                            .also { profile ->
                                if (profile != null) {
                                    NCPCore.instance.database.run(
                                        SaveProfileAction(
                                            controller,
                                            profile,
                                            emitter
                                        )
                                    )
                                } else {
                                    emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                                }
                            }
                    }

                    decodeResponse.error?.also { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown in the try block, including malformed JSON or a type
                // mismatch, is reported as requestNetworkError rather than as itself.
                Logger.log("${networkController.TAG}:decode", e, true)

                val decodeResponse = ResponseModel<GetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )

                decodeResponse.result?.also { result ->
                    result.profiles?.firstOrNull()
                        .also { profile ->
                            if (profile != null) {
                                NCPCore.instance.database.run(
                                    SaveProfileAction(
                                        controller,
                                        profile,
                                        emitter
                                    )
                                )
                            } else {
                                emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                            }
                        }
                }

                decodeResponse.error?.also { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        } else {
            // For a non-2xx status or a missing body, the status code and the body text are
            // dropped and only requestNetworkError is reported.
            val responseModel = ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

            responseModel.result?.also { result ->
                result.profiles?.firstOrNull()
                    .also { profile ->
                        if (profile != null) {
                            NCPCore.instance.database.run(
                                SaveProfileAction(
                                    controller,
                                    profile,
                                    emitter
                                )
                            )
                        } else {
                            emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                        }
                    }
            }

            responseModel.error?.also { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }
}
