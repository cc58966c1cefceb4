/*
 * Handles OkHttp's reply to a get-applications request and resumes a suspended coroutine with a
 * list of applications. A decoded result goes through passportController.syncApplications, and the
 * objects it returns resume the continuation; an error resumes it with an empty list and is
 * logged. Transport failures, unsuccessful statuses, null bodies, null decodes and decode
 * exceptions each build a fallback model with the request's method, id, version and a network
 * error, then go through the same result/error handling. Failures therefore reach the caller as an
 * empty list, since the callback never calls resumeWithException.
 */
package nexus.passport

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.GetApplication
import nexus.passport.models.ApplicationObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * obs belongs to the suspended caller and is resumed from whichever OkHttp thread delivers this
 * callback.
 */
class GetApplicationsCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val passportController: PassportController,
    private val obs: CancellableContinuation<List<ApplicationObject>>
) : Callback {
    /**
     * OkHttp calls this when the request could not be executed, for example on cancellation, a
     * connectivity problem or a timeout; the IOException is logged with send = true before the
     * fallback model is built.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(
            "${networkController.TAG}:onFailure",
            e,
            send = true
        )
        ResponseModel<GetApplication.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).let { model ->
            model.result?.let {
                val applicationObjects: List<ApplicationObject> =
                    passportController.syncApplications(applications = it.application)
                obs.resume(
                    value = applicationObjects
                )
            }
            // Resuming with an empty list lets the suspended caller continue instead of waiting
            // forever; the error is then logged under the controller's method tag.
            model.error?.let {
                obs.resume(
                    value = listOf()
                )
                Logger.log(
                    "PassportController:requestGetApplications",
                    it
                )
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it, so the body can be read only
        // once; it is logged before the status check, so error replies are logged too.
        response.body?.string()
            .apply {
                Logger.log(
                    networkController.TAG,
                    message = "responseBody: $this"
                )
            }.let {
                // Only a status from 200 to 299 with a non-null body is decoded; a 404 that has a
                // body, for example, goes straight to the network-error fallback.
                if (response.isSuccessful && it != null) {
                    try {
                        // The adapter is looked up with GetApplicationsResponseType's full generic
                        // type; a null decode result is replaced below by a network-error model.
                        val result: ResponseModel<GetApplication.Response>? =
                            networkController.core.json.adapter<ResponseModel<GetApplication.Response>>(
                                GetApplicationsResponseType().type
                            ).fromJson(it)

                        (result ?: ResponseModel(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        )).let { model ->
                            model.result?.let {
                                // The caller receives the list that syncApplications returns, not
                                // the raw decoded application field.
                                val applicationObjects: List<ApplicationObject> =
                                    passportController.syncApplications(applications = it.application)
                                obs.resume(
                                    value = applicationObjects
                                )
                            }
                            model.error?.let {
                                obs.resume(
                                    value = listOf()
                                )
                                Logger.log(
                                    "PassportController:requestGetApplications",
                                    it
                                )
                            }
                        }
                    } catch (err: Exception) {
                        // Any exception from decoding, syncing or resuming is logged with send =
                        // true and handled like a network error, so a malformed body still ends
                        // the wait.
                        Logger.log(
                            "${networkController.TAG}:decode",
                            err,
                            send = true
                        )
                        ResponseModel<GetApplication.Response>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        ).let { model ->
                            model.result?.let {
                                val applicationObjects: List<ApplicationObject> =
                                    passportController.syncApplications(applications = it.application)
                                obs.resume(
                                    value = applicationObjects
                                )
                            }
                            model.error?.let {
                                obs.resume(
                                    value = listOf()
                                )
                                Logger.log(
                                    "PassportController:requestGetApplications",
                                    it
                                )
                            }
                        }
                    }
                } else {
                    // Reached for an unsuccessful status or a null body; no decoding is tried.
                    ResponseModel<GetApplication.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    ).let { model ->
                        model.result?.let {
                            val applicationObjects: List<ApplicationObject> =
                                passportController.syncApplications(applications = it.application)
                            obs.resume(
                                value = applicationObjects
                            )
                        }
                        model.error?.let {
                            obs.resume(
                                value = listOf()
                            )
                            Logger.log(
                                "PassportController:requestGetApplications",
                                it
                            )
                        }
                    }
                }
            }
    }
}
