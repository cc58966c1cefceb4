/*
 * Handles the HTTP reply to a GetSettings request. A successful body is decoded through the core
 * JSON adapter into ResponseModel<GetSettings.Response>; any result is copied into
 * SyncSettingsNotify.Params and handed to AccountController.notifyUserSettings, and any error is
 * logged. A transport failure, a non-2xx status, a missing body, a null decode or a thrown decode
 * exception instead builds a local response tagged EndpointError.requestNetworkError. That
 * response carries the request's method, id and version and goes through the same
 * result-then-error handling.
 */
package nexus.core.controllers

import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetSettings
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The request supplies the method, id and version stamped onto locally built error responses, and
 * the network supplies the log tag and the JSON adapter factory.
 */
class GetSettingsCallback(
    private val network: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: AccountController
) : Callback {
    /**
     * OkHttp calls this when the call could not complete, such as on a connection error or
     * cancellation; it reports the same requestNetworkError as a failed HTTP status, so callers
     * cannot tell the two apart.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(network.TAG + ":" + "onFailure", e, true)
        val networkErrorResponse = ResponseModel<GetSettings.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        )
        networkErrorResponse.result?.let {
            controller.notifyUserSettings(
                SyncSettingsNotify.Params(
                    it.id,
                    it.voip,
                    it.network,
                    it.user,
                    it.app
                )
            )
        }
        networkErrorResponse.error?.let {
            Logger.log("requestGetSettings", it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept as a string and reused for both the log
        // line and decoding.
        val responseBody = response.body?.string()
        Logger.log(network.TAG, "responseBody: $responseBody")
        // isSuccessful covers statuses 200 to 299, so a 500 with a JSON error body takes the else
        // branch and its content reaches only the log.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the generic argument GetSettings.Response at
                // runtime, which a plain class literal would erase.
                val typeToken = GetSettingsResponseTypeToken().type
                val deserialized = network.core.json.adapter<ResponseModel<GetSettings.Response>>(typeToken).fromJson(responseBody)
                if (deserialized != null) {
                    deserialized.result?.let {
                        controller.notifyUserSettings(
                            SyncSettingsNotify.Params(
                                it.id,
                                it.voip,
                                it.network,
                                it.user,
                                it.app
                            )
                        )
                    }
                    // Result and error are checked independently, so a reply carrying both first
                    // notifies the controller and then logs.
                    deserialized.error?.let {
                        Logger.log("requestGetSettings", it)
                    }
                } else {
                    val deserializedNullErrorResponse = ResponseModel<GetSettings.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    )
                    deserializedNullErrorResponse.result?.let {
                        controller.notifyUserSettings(
                            SyncSettingsNotify.Params(
                                it.id,
                                it.voip,
                                it.network,
                                it.user,
                                it.app
                            )
                        )
                    }
                    deserializedNullErrorResponse.error?.let {
                        Logger.log("requestGetSettings", it)
                    }
                }
            } catch (ex: Exception) {
                // The try also wraps notifyUserSettings, so an exception thrown by the controller
                // is reported here as a decode failure with requestNetworkError.
                Logger.log(network.TAG + ":" + "decode", ex, true)
                val decodeErrorResponse = ResponseModel<GetSettings.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )
                decodeErrorResponse.result?.let {
                    controller.notifyUserSettings(
                        SyncSettingsNotify.Params(
                            it.id,
                            it.voip,
                            it.network,
                            it.user,
                            it.app
                        )
                    )
                }
                decodeErrorResponse.error?.let {
                    Logger.log("requestGetSettings", it)
                }
            }
        } else {
            // the http call was not successful or the body is missing
            val networkErrorResponse = ResponseModel<GetSettings.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )
            networkErrorResponse.result?.let {
                controller.notifyUserSettings(
                    SyncSettingsNotify.Params(
                        it.id,
                        it.voip,
                        it.network,
                        it.user,
                        it.app
                    )
                )
            }
            networkErrorResponse.error?.let {
                Logger.log("requestGetSettings", it)
            }
        }
    }
}
