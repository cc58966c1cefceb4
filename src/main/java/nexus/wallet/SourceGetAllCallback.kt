/*
 * Turns the HTTP outcome of a SourceGetAll call into one terminal event on an RxJava emitter of
 * source strings. OkHttp calls either onFailure or onResponse. Each path builds or parses a
 * ResponseModel and then applies the same dispatch: a non-null result emits its sources and
 * completes, and a non-null error is logged and passed to tryOnError. A transport failure, a
 * non-success status, a null body, a null parse or a thrown decode exception all end in
 * EndpointError.requestNetworkError, carrying the request's method, id and version.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGetAll

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SourceGetAllCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<Array<String>>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        // The built model has a null result, so only the error branch runs. tryOnError does
        // nothing if the subscriber has already disposed.
        ResponseModel<SourceGetAll.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            result = null,
            error = EndpointError.requestNetworkError
        ).apply {
            result?.let {
                emitter.onNext(it.sources)
                emitter.onComplete()
            }
            error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and can be called only once. It is read before the status
        // check, so the body is logged even for failure statuses.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the full generic type
                // ResponseModel<SourceGetAll.Response> for the adapter.
                val resType = SourceGetAllResponseType().type
                controller.core.json
                    .adapter<ResponseModel<SourceGetAll.Response>>(resType)
                    .fromJson(responseBody)?.apply {
                        // If a parsed model has both fields, onComplete runs first, so the later
                        // tryOnError is ignored. If it has neither, nothing is emitted.
                        result?.let {
                            emitter.onNext(it.sources)
                            emitter.onComplete()
                        }
                        error?.let { error ->
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    } ?: ResponseModel<SourceGetAll.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                ).apply {
                    // Reached when fromJson returns null, which is handled the same as a network
                    // failure.
                    result?.let {
                        emitter.onNext(it.sources)
                        emitter.onComplete()
                    }
                    error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            } catch (ex: Exception) {
                // Any exception from the adapter or from parsing is logged under TAG plus
                // ":decode" and is reported as requestNetworkError.
                Logger.log(controller.TAG + ":decode", ex, true)
                ResponseModel<SourceGetAll.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                ).apply {
                    result?.let {
                        emitter.onNext(it.sources)
                        emitter.onComplete()
                    }
                    error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } else {
            // Covers a status outside 200–299 or a missing body; the body text is not inspected.
            ResponseModel<SourceGetAll.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestNetworkError
            ).apply {
                result?.let {
                    emitter.onNext(it.sources)
                    emitter.onComplete()
                }
                error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
