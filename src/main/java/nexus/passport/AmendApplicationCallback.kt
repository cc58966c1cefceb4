/*
 * Turns the outcome of an OkHttp amend-application call into emissions on an RxJava emitter. Every
 * path ends with a ResponseModel. When the model carries a result, the stored ApplicationObject
 * with that applicationID gets the new status, and then the result is emitted and the stream
 * completed. When it carries an error, the error goes to the emitter instead. A network failure, a
 * non-2xx status, a missing body, a null decode and a decode exception all end in a model built
 * here that sets only requestNetworkError.
 */
package nexus.passport

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.AmendApplication
import nexus.passport.models.ApplicationObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AmendApplicationCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<AmendApplication.Response>
): Callback {

    /**
     * OkHttp calls this when the request never produced a response, for example when the
     * connection was refused or the request was cancelled.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        ResponseModel<AmendApplication.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).run {
            // Inside the result, applicationID and status come from the decoded result, because
            // the database receiver in the nested run has no such members.
            result?.run {
                NCPCore.getInstance().database.run {
                    ApplicationObject.findBy(
                        db = this,
                        id = applicationID
                    )?.let {
                        // If no stored application has that id, nothing is written, but the result
                        // is still emitted below.
                        it.status = status
                        it.update(this)
                    }
                }

                // The database is updated before onNext, so subscribers that read the row on
                // receiving the result see the new status.
                emitter.onNext(this)
                emitter.onComplete()
            }
            // tryOnError does not throw when the emitter is already disposed, so an error that
            // arrives after the subscriber has gone is not rethrown.
            error?.run { emitter.tryOnError(this) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads and closes the body, so the text is kept here and used both for logging
        // and for decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // Both a 2xx status and a non-null body are needed before decoding is tried; anything else
        // falls through to the network error model.
        if (response.isSuccessful && responseBody != null)
            try {
                // The token's type supplies the full generic type ResponseModel of
                // AmendApplication.Response, which a plain class reference could not express.
                val jsonAdapter: JsonAdapter<ResponseModel<AmendApplication.Response>> =
                    controller.core.json.adapter(
                        AmendApplicationCallbackToken().type
                    )
                (jsonAdapter.fromJson(responseBody) ?: ResponseModel<AmendApplication.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )).run {
                    result?.run {
                        NCPCore.getInstance().database.run {
                            ApplicationObject.findBy(
                                db = this,
                                id = applicationID
                            )?.let {
                                it.status = status
                                it.update(this)
                            }
                        }

                        emitter.onNext(this)
                        emitter.onComplete()
                    }
                    error?.run { emitter.tryOnError(this) }
                }
            } catch (ex: Exception) {
                // Malformed JSON lands here and is reported to the subscriber as a network error,
                // not as a decode error.
                Logger.log("${controller.TAG}:decode", ex, true)
                ResponseModel<AmendApplication.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).run {
                    result?.run {
                        NCPCore.getInstance().database.run {
                            ApplicationObject.findBy(
                                db = this,
                                id = applicationID
                            )?.let {
                                it.status = status
                                it.update(this)
                            }
                        }

                        emitter.onNext(this)
                        emitter.onComplete()
                    }
                    error?.run { emitter.tryOnError(this) }
                }
            }
        else ResponseModel<AmendApplication.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).run {
            // A non-2xx response is reported the same way as a transport failure.
            result?.run {
                NCPCore.getInstance().database.run {
                    ApplicationObject.findBy(
                        db = this,
                        id = applicationID
                    )?.let {
                        it.status = status
                        it.update(this)
                    }
                }

                emitter.onNext(this)
                emitter.onComplete()
            }
            error?.run { emitter.tryOnError(this) }
        }
    }
}
