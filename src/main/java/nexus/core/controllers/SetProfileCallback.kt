/*
 * Handles the OkHttp outcome of a SetProfile request and turns it into one Rx emission. Transport
 * failures, unreadable bodies, non-2xx statuses, parser exceptions and null parses all end in a
 * requestNetworkError model, and a decoded model drives the emitter. When a result is emitted, its
 * names, username and avatar are first copied into a PublicProfile keyed by accountID and handed
 * to AccountController.accountUpdates. The emitter then gets onNext and onComplete, and errors go
 * through tryOnError after any result.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SetProfileCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<SetProfile.Response>,
    private val accountID: String,
    private val accountController: AccountController

) : Callback {

    /**
     * OkHttp calls this for transport failures, and onResponse calls it when the body cannot be
     * read. It logs the exception and reports requestNetworkError.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.tag}:onFailure", e, true)

        val response = ResponseModel<SetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )

        response.result?.let {
            val publicProfile = PublicProfile()
            publicProfile.accountID = accountID
            publicProfile.firstName = it.profile.firstname
            publicProfile.lastName = it.profile.lastname
            publicProfile.username = it.profile.username
            publicProfile.avatar = it.profile.avatar
            // accountUpdates is called before onNext, so the local update is started before
            // subscribers are told of the change.
            accountController.accountUpdates(arrayOf(publicProfile))
            emitter.onNext(it)
            emitter.onComplete()
        }

        response.error?.let {
            // tryOnError is ignored once the emitter has completed or been disposed, so it never
            // throws for a late error.
            emitter.tryOnError(it)
        }

        Unit
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and can throw IOException partway through. That case is
        // routed to onFailure, and the method returns so that only one emission happens.
        val responseBody = try {
            // A missing body yields null, which sends control to the non-success branch below.
            response.body?.string()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }

        // The full body is logged before any status check, including error responses.
        Logger.log(networkController.tag, "responseBody: $responseBody")

        // Both a 2xx status and a body are required. For example, a 500 status with a JSON error
        // body still reports requestNetworkError and not the server's own error.
        if (response.isSuccessful && responseBody != null) {
            try {

                // The TypeToken subclass keeps the generic argument, so the adapter decodes
                // SetProfile.Response inside ResponseModel.
                val type = SetProfileResponseTypeToken().type
                val resModel = networkController.core.json
                    .adapter<ResponseModel<SetProfile.Response>>(type)
                    .fromJson(responseBody)

                // resModel is null when the parser returns null, for example for the JSON literal
                // null.
                if (resModel != null) {
                    resModel.result?.let {
                        val publicProfile = PublicProfile()
                        publicProfile.accountID = accountID
                        publicProfile.firstName = it.profile.firstname
                        publicProfile.lastName = it.profile.lastname
                        publicProfile.username = it.profile.username
                        publicProfile.avatar = it.profile.avatar
                        accountController.accountUpdates(arrayOf(publicProfile))
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    // A model carrying both result and error completes first, so this tryOnError
                    // is then ignored.
                    resModel.error?.let {
                        emitter.tryOnError(it)
                    }
                } else {
                    // A null decode is reported here as a network error, while
                    // SetProfileResponseHandler reports it as a decode error.
                    val errorModel = ResponseModel<SetProfile.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )

                    errorModel.result?.let {
                        val publicProfile = PublicProfile()
                        publicProfile.accountID = accountID
                        publicProfile.firstName = it.profile.firstname
                        publicProfile.lastName = it.profile.lastname
                        publicProfile.username = it.profile.username
                        publicProfile.avatar = it.profile.avatar
                        accountController.accountUpdates(arrayOf(publicProfile))
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    errorModel.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            } catch (ex: Exception) {
                // Any exception thrown in the block lands here, whether from the parser or from
                // accountUpdates. It is logged with a decode tag and reported as
                // requestNetworkError.
                Logger.log("${networkController.tag}:decode", ex, true)

                val response = ResponseModel<SetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )

                response.result?.let {
                    val publicProfile = PublicProfile()
                    publicProfile.accountID = accountID
                    publicProfile.firstName = it.profile.firstname
                    publicProfile.lastName = it.profile.lastname
                    publicProfile.username = it.profile.username
                    publicProfile.avatar = it.profile.avatar
                    accountController.accountUpdates(arrayOf(publicProfile))
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                response.error?.let {
                    emitter.tryOnError(it)
                }

                Unit
            }
        } else {
            // This branch covers a non-2xx status or a null body.
            val response = ResponseModel<SetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

            response.result?.let {
                val publicProfile = PublicProfile()
                publicProfile.accountID = accountID
                publicProfile.firstName = it.profile.firstname
                publicProfile.lastName = it.profile.lastname
                publicProfile.username = it.profile.username
                publicProfile.avatar = it.profile.avatar
                accountController.accountUpdates(arrayOf(publicProfile))
                emitter.onNext(it)
                emitter.onComplete()
            }

            response.error?.let {
                emitter.tryOnError(it)
            }

            Unit
        }
    }
}
