/*
 * Handles the OkHttp reply to a descriptions request and turns it into RxJava emitter events. A
 * 2xx reply with a body is decoded into a ResponseModel. A decoded result pairs sourceResponse
 * with the first description and emits it through onNext, or emits descriptionsNotFound when the
 * list is empty. A decoded error field ends the stream through onError. A transport failure, a
 * non-2xx status, a missing body, a null decode or any exception while decoding each build a
 * ResponseModel carrying requestNetworkError, and that model goes through the same result and
 * error handling.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import kotlin.Pair
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.source.SourceGet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SourceGetHttpCallback(
    private val network: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: WalletController,
    private val emitter: ObservableEmitter<Pair<Source, Descriptions>>,
    private val sourceResponse: SourceGet.Response?
) : Callback {
    /**
     * OkHttp calls this when the call could not complete, such as a connection failure or a
     * cancelled call, so no HTTP status exists. The IOException is logged and requestNetworkError
     * is sent to the emitter.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${network.TAG}:onFailure", e, true)
        val response = ResponseModel<DescriptionsGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // The result check and the error check are independent, so a model that holds both emits a
        // pair first and then terminates with the error.
        response.result?.let { result ->
            result.descriptions.firstOrNull()?.let {
                // Only the first description is used: a list [d1, d2] emits (source, d1), and d2
                // is dropped.
                emitter.onNext((sourceResponse as Source) to it)
            } ?: run {
                // tryOnError does nothing to an emitter that has already terminated; RxJava does
                // not pass the error on to the global error handler.
                emitter.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
            }
        }
        response.error?.let { error ->
            Logger.log(error)
            emitter.onError(error)
        }
    }

    /**
     * The body string is read once, because an OkHttp body can be consumed only once, and it is
     * logged before any check.
     */
    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string()
        Logger.log(network.TAG, "responseBody: $responseBody")
        // isSuccessful means a status from 200 to 299; any other status, or a null body, goes to
        // the final else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass carries the full generic type, so the adapter can decode
                // the nested DescriptionsGet.Response.
                val jsonAdapter = network.core.json.adapter<ResponseModel<DescriptionsGet.Response>>(
                    SourceGetDescriptionsResponseType().type
                )
                val response: ResponseModel<DescriptionsGet.Response>? =
                    jsonAdapter.fromJson(responseBody)

                // A null decode result is reported as requestNetworkError, the same as a transport
                // failure.
                if (response != null) {
                    response.result?.let { result ->
                        result.descriptions.firstOrNull()?.let {
                            emitter.onNext((sourceResponse as Source) to it)
                        } ?: run {
                            emitter.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                        }
                    }
                    response.error?.let { error ->
                        Logger.log(error)
                        emitter.onError(error)
                    }
                } else {
                    val response = ResponseModel<DescriptionsGet.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    response.result?.let { result ->
                        result.descriptions.firstOrNull()?.let {
                            emitter.onNext((sourceResponse as Source) to it)
                        } ?: run {
                            emitter.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                        }
                    }
                    response.error?.let { error ->
                        Logger.log(error)
                        emitter.onError(error)
                    }
                }
            } catch (ex: Exception) {
                // Any exception thrown inside the try is reported as requestNetworkError, not as a
                // separate decode error. This includes a parse failure and an exception thrown by
                // the emitter calls.
                Logger.log("${network.TAG}:decode", ex, true)
                val response = ResponseModel<DescriptionsGet.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                response.result?.let { result ->
                    result.descriptions.firstOrNull()?.let {
                        emitter.onNext((sourceResponse as Source) to it)
                    } ?: run {
                        emitter.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                    }
                }

                response.error?.let { error ->
                    Logger.log(error)
                    emitter.onError(error)
                }
            }
        } else {
            // Reached for a non-2xx status or a missing body; the server's error payload is not
            // inspected here.
            val response = ResponseModel<DescriptionsGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            response.result?.let { result ->
                result.descriptions.firstOrNull()?.let {
                    emitter.onNext((sourceResponse as Source) to it)
                } ?: run {
                    emitter.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                }
            }
            response.error?.let { error ->
                Logger.log(error)
                emitter.onError(error)
            }
        }
    }
}
