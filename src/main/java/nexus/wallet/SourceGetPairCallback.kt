/*
 * Handles the HTTP reply to a source-get request and turns it into either a description lookup or
 * an error on the emitter. OkHttp calls onFailure for transport failures and onResponse otherwise.
 * onResponse reads the body once, decodes it with a Moshi adapter built from a captured generic
 * type, and branches on the decoded model. Every failure path builds a ResponseModel carrying
 * requestNetworkError and sends it through the same result-then-error checks as a decoded reply. A
 * result goes to SourceGetDescriptionsHandler through controller.getDescription in
 * NCPCore.currentLanguage, while an error ends the stream with obs.onError.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The request supplies method, id and version for the error models built here, and sourceId and
 * the emitter are forwarded to the description lookup.
 */
internal class SourceGetPairCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>, private val controller: WalletController, private val sourceId: String, private val obs: ObservableEmitter<Pair<Source, Descriptions>>) : Callback {
    /**
     * OkHttp calls this when the call could not complete, for example on a connection failure or
     * cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {

        Logger.log("${networkController.TAG}:onFailure", e, true)

        // Only an error argument is given here, so the result check below sees only what the
        // constructor defaults to, and the error is always requestNetworkError.
        val errorResponse = ResponseModel<SourceGet.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        )

        val response = errorResponse.result
        if (response != null) {
            val sourceResponse = (response)

            controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, sourceResponse))

        }

        val error = errorResponse.error
        if(error != null) {

            Logger.log(error)

            // onError terminates the emitter, so nothing more can be emitted on this stream
            // afterwards.
            obs.onError(error)

        }

    }
    override fun onResponse(call: Call, response: Response) {

        // body.string() consumes the body, so it is read exactly once and the same text is logged
        // and decoded; a missing body gives null and leads to the else branch.
        val responseBody = (response).body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // Both a 2xx status and a body are required; a 404 with a JSON error body, for example,
        // still goes to the else branch and reports requestNetworkError instead of the server's
        // error.
        if (response.isSuccessful && responseBody != null) {

            try {

                // The TypeToken subclass exposes the parameterized Type, so Moshi builds an
                // adapter for ResponseModel<SourceGet.Response> rather than a raw ResponseModel.
                val type =  SourceGetResponseType().type

                val adapter: JsonAdapter<ResponseModel<SourceGet.Response>> = networkController.core.json.adapter(type)

                // fromJson throws on malformed JSON, which lands in the catch below, and returns
                // null when the body is the JSON literal null.
                val replyModel: ResponseModel<SourceGet.Response>? = adapter.fromJson(responseBody)

                if (replyModel != null) {

                    // Result and error are checked independently and in that order, so a reply
                    // carrying both starts the description lookup and then signals onError.
                    val sourceResponse = replyModel.result
                    if (sourceResponse != null) {
                        controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, sourceResponse))
                    }

                    val error = replyModel.error
                    if(error != null) {

                        Logger.log(error)

                        obs.onError(error)

                    }

                } else {

                    // A body that decodes to null is reported as requestNetworkError, the same as
                    // a transport failure.
                    val errorResponse = ResponseModel<SourceGet.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    )

                    val sourceResponse = errorResponse.result
                    if (sourceResponse != null) {
                        controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, sourceResponse))
                    }

                    val error = errorResponse.error
                    if(error != null) {

                        Logger.log(error)

                        obs.onError(error)

                    }

                }

            } catch (e: Exception) {

                // Any exception from adapter lookup or decoding is logged under a decode tag and
                // then reported as requestNetworkError.
                Logger.log("${networkController.TAG}:decode", e, true)

                val errorResponse = ResponseModel<SourceGet.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )

                val sourceResponse = errorResponse.result
                if (sourceResponse != null) {
                    controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, sourceResponse))
                }

                val error = errorResponse.error
                if(error != null) {

                    Logger.log(error)

                    obs.onError(error)

                }

            }

        } else {

            // Reached for a non-2xx status or an absent body.
            val errorResponse = ResponseModel<SourceGet.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )

            val sourceResponse = errorResponse.result
            if (sourceResponse != null) {
                controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, sourceResponse))
            }

            val error = errorResponse.error
            if(error != null) {

                Logger.log(error)

                obs.onError(error)

            }

        }

    }
}
