/*
 * Handles the HTTP reply to a descriptions request made for a source-update notification, and
 * stores the result instead of emitting it. onResponse reads the body once and decodes it into
 * ResponseModel<DescriptionsGet.Response> with a Moshi adapter. A non-empty descriptions list runs
 * SourceInfoSaver on NCPCore.instance.database with the notify params given at construction, and
 * an empty list is logged as descriptionsNotFound. Network failures, bad statuses, null models and
 * decode exceptions all become a requestNetworkError model that is only logged, because the class
 * holds no emitter to report to.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import java.io.IOException
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.notify.SourceUpdateNotify
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * source carries the notification parameters saved alongside the fetched descriptions, and request
 * only supplies method, id and version for the error models built here.
 */
internal class SourceUpdateCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>, private val source: SourceUpdateNotify.Params) : Callback {
    /**
     * Transport failures, including cancellation, end here and are only logged.
     */
    override fun onFailure(call: Call, e: IOException) {

        Logger.log("${networkController.TAG}:onFailure", e, true)

        // Built with just an error, so the result check below runs the same save-or-log logic as a
        // decoded reply.
        val errorResponse = ResponseModel<DescriptionsGet.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        )

        val response = errorResponse.result
        if (response != null) {
            val sourceResponse = (response)

            if (sourceResponse.descriptions.isNotEmpty()) {
                NCPCore.instance.database.run(SourceInfoSaver(source, sourceResponse))
            } else {
                Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
            }

        }

        val error = errorResponse.error
        if(error != null) {
            Logger.log(error)
        }

    }
    override fun onResponse(call: Call, response: Response) {

        // string() consumes the body, so it is read once and the same text is logged and decoded.
        val responseBody = (response).body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // Only a 2xx status with a body is decoded; for example, a 500 with a body goes straight
        // to the else branch and is logged as requestNetworkError.
        if (response.isSuccessful && responseBody != null) {

            try {

                // SourceUpdateResponseType captures the generic response type, so the adapter
                // decodes the nested DescriptionsGet.Response as well.
                val type =  SourceUpdateResponseType().type

                val adapter: JsonAdapter<ResponseModel<DescriptionsGet.Response>> = networkController.core.json.adapter(type)

                // A body of JSON null yields null and reaches the else branch, while malformed
                // JSON throws into the catch.
                val replyModel: ResponseModel<DescriptionsGet.Response>? = adapter.fromJson(responseBody)

                if (replyModel != null) {

                    val sourceResponse = replyModel.result
                    if (sourceResponse != null) {

                        // Only a non-empty list runs SourceInfoSaver, which receives
                        // the notify params this callback was created with.
                        if (sourceResponse.descriptions.isNotEmpty()) {
                            NCPCore.instance.database.run(SourceInfoSaver(source, sourceResponse))
                        } else {
                            Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
                        }

                    }

                    // Checked after the result, so a reply with both a result and an error saves
                    // first and then logs.
                    val error = replyModel.error
                    if(error != null) {
                        // A server error is only logged and does not reach any caller.
                        Logger.log(error)
                    }

                } else {

                    val errorResponse = ResponseModel<DescriptionsGet.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    )

                    val sourceResponse = errorResponse.result
                    if (sourceResponse != null) {

                        if (sourceResponse.descriptions.isNotEmpty()) {
                            NCPCore.instance.database.run(SourceInfoSaver(source, sourceResponse))
                        } else {
                            Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
                        }

                    }

                    val error = errorResponse.error
                    if(error != null) {
                        Logger.log(error)
                    }

                }

            } catch (e: Exception) {

                // Any exception from adapter lookup or decoding is logged under a decode tag, then
                // handled like a network error.
                Logger.log("${networkController.TAG}:decode", e, true)

                val errorResponse = ResponseModel<DescriptionsGet.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )

                val sourceResponse = errorResponse.result
                if (sourceResponse != null) {

                    if (sourceResponse.descriptions.isNotEmpty()) {
                        NCPCore.instance.database.run(SourceInfoSaver(source, sourceResponse))
                    } else {
                        Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
                    }

                }

                val error = errorResponse.error
                if(error != null) {
                    Logger.log(error)
                }

            }

        } else {

            // Reached for a non-2xx status or a missing body.
            val errorResponse = ResponseModel<DescriptionsGet.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )

            val sourceResponse = errorResponse.result
            if (sourceResponse != null) {

                if (sourceResponse.descriptions.isNotEmpty()) {
                    NCPCore.instance.database.run(SourceInfoSaver(source, sourceResponse))
                } else {
                    Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
                }

            }

            val error = errorResponse.error
            if(error != null) {
                Logger.log(error)
            }

        }

    }
}
