/*
 * Turns the HTTP reply to a start-application request into one outcome on an RxJava emitter.
 * OkHttp calls either onFailure or onResponse. Every path, whether transport failure, bad status,
 * decode failure or a decoded reply, ends in a ResponseModel that is handled the same way. A
 * result is copied into a PassportManager.Application and synced through passportController, then
 * emitted, and the stream is completed. An error is sent with tryOnError. Apart from its
 * constructor arguments the class keeps no state.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.PassportManager
import nexus.passport.methods.StartApplication

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * request supplies the method, id and version used to build fallback ResponseModels, and emitter
 * is the subscriber side every outcome is pushed to.
 */
internal class StartApplicationCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>, private val passportController: PassportController, private val emitter: ObservableEmitter<StartApplication.Response>): Callback {
    /**
     * OkHttp calls this when the call never produced a response, for example with no connectivity
     * or a cancelled call, so there is no body to read.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        // The fallback model reuses the request's own method, id and version with
        // requestNetworkError, so failures go through the same result and error handling as a
        // decoded reply.
        ResponseModel<StartApplication.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).apply {
            result?.let { startApplicationResults ->
                passportController.syncApplications(arrayOf(PassportManager.Application().also { application ->
                    application.applicationID = startApplicationResults.applicationID
                    application.accountID = startApplicationResults.accountID
                    application.status = startApplicationResults.status
                    application.countryName = startApplicationResults.countryName
                    application.countryISOCode = startApplicationResults.countryISOCode
                    application.createdAt = startApplicationResults.createdAt
                    application.updatedAt = startApplicationResults.updatedAt
                    application.submittedAt = startApplicationResults.submittedAt
                    application.verificationLevel = startApplicationResults.verificationLevel
                }))
                emitter.onNext(startApplicationResults)
                emitter.onComplete()
            }
            error?.let {
                // tryOnError is used instead of onError, so an error arriving after the stream has
                // already terminated or been disposed is dropped rather than sent to RxJava's
                // global error handler.
                emitter.tryOnError(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, which can only be read once, so the text is kept in a local
        // and reused for logging and decoding; a missing body gives null and leads to the else
        // branch.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Only a successful status with a body is decoded. For example, a 500 reply carrying a
        // JSON error body skips decoding and reports requestNetworkError, so the server's own
        // error content is ignored.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The anonymous TypeToken subclass captures the full generic type, so the adapter
                // decodes the nested StartApplication.Response rather than an untyped result.
                val type = object : TypeToken<ResponseModel<StartApplication.Response>>() {}.type
                // apply returns the decoded model itself, so the elvis branch below runs only when
                // fromJson returns null, not when the model merely lacks a result.
                networkController.core.json.adapter<ResponseModel<StartApplication.Response>>(type).fromJson(responseBody)?.apply {
                    // The nine response fields are copied one-to-one into a new Application and
                    // passed as a one-element array, so the sync has finished before subscribers
                    // receive onNext.
                    result?.let { startApplicationResults ->
                        passportController.syncApplications(arrayOf(PassportManager.Application().also { application ->
                            application.applicationID = startApplicationResults.applicationID
                            application.accountID = startApplicationResults.accountID
                            application.status = startApplicationResults.status
                            application.countryName = startApplicationResults.countryName
                            application.countryISOCode = startApplicationResults.countryISOCode
                            application.createdAt = startApplicationResults.createdAt
                            application.updatedAt = startApplicationResults.updatedAt
                            application.submittedAt = startApplicationResults.submittedAt
                            application.verificationLevel = startApplicationResults.verificationLevel
                        }))
                        emitter.onNext(startApplicationResults)
                        // onComplete right after onNext makes this a single-value stream: one
                        // StartApplication.Response, then the end.
                        emitter.onComplete()
                    }
                    // If a decoded model carries both result and error, the stream has already
                    // completed above, so this tryOnError has no effect.
                    error?.let {
                        emitter.tryOnError(it)
                    }
                } ?: ResponseModel<StartApplication.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).apply {
                    result?.let { startApplicationResults ->
                        passportController.syncApplications(arrayOf(PassportManager.Application().also { application ->
                            application.applicationID = startApplicationResults.applicationID
                            application.accountID = startApplicationResults.accountID
                            application.status = startApplicationResults.status
                            application.countryName = startApplicationResults.countryName
                            application.countryISOCode = startApplicationResults.countryISOCode
                            application.createdAt = startApplicationResults.createdAt
                            application.updatedAt = startApplicationResults.updatedAt
                            application.submittedAt = startApplicationResults.submittedAt
                            application.verificationLevel = startApplicationResults.verificationLevel
                        }))
                        emitter.onNext(startApplicationResults)
                        emitter.onComplete()
                    }
                    error?.let {
                        emitter.tryOnError(it)
                    }
                }
            } catch (jsonException: Exception) {
                Logger.log(networkController.TAG + ":decode", jsonException, true)
                ResponseModel<StartApplication.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).apply {
                    result?.let { startApplicationResults ->
                        passportController.syncApplications(arrayOf(PassportManager.Application().also { application ->
                            application.applicationID = startApplicationResults.applicationID
                            application.accountID = startApplicationResults.accountID
                            application.status = startApplicationResults.status
                            application.countryName = startApplicationResults.countryName
                            application.countryISOCode = startApplicationResults.countryISOCode
                            application.createdAt = startApplicationResults.createdAt
                            application.updatedAt = startApplicationResults.updatedAt
                            application.submittedAt = startApplicationResults.submittedAt
                            application.verificationLevel = startApplicationResults.verificationLevel
                        }))
                        emitter.onNext(startApplicationResults)
                        emitter.onComplete()
                    }
                    error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }
        } else {
            // A non-successful status or a missing body reports requestNetworkError without
            // looking at the reply content.
            ResponseModel<StartApplication.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).apply {
                result?.let { startApplicationResults ->
                    passportController.syncApplications(arrayOf(PassportManager.Application().also { application ->
                        application.applicationID = startApplicationResults.applicationID
                        application.accountID = startApplicationResults.accountID
                        application.status = startApplicationResults.status
                        application.countryName = startApplicationResults.countryName
                        application.countryISOCode = startApplicationResults.countryISOCode
                        application.createdAt = startApplicationResults.createdAt
                        application.updatedAt = startApplicationResults.updatedAt
                        application.submittedAt = startApplicationResults.submittedAt
                        application.verificationLevel = startApplicationResults.verificationLevel
                    }))
                    emitter.onNext(startApplicationResults)
                    emitter.onComplete()
                }
                error?.let {
                    emitter.tryOnError(it)
                }
            }
        }
    }
}
