/*
 * Decodes a raw profile response string and drives an RxJava emitter from it. A decoded first
 * profile is saved through a database action, which emits the account; no profile gives an
 * account-not-found error; an error field is logged and forwarded. A null string, a null decode or
 * a thrown exception becomes a model that echoes the request's method, id and version with
 * requestDecodeError, which then reaches the observer as an error.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class GetAccountResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val observer: ObservableEmitter<AccountObject>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val responseModel = if (responseData != null) {
                val type = GetProfileResponseType().type
                val adapter: JsonAdapter<ResponseModel<GetProfile.Response>> =
                    networkController.core.json.adapter(type)
                (adapter.fromJson(responseData))
                    ?: (ResponseModel<GetProfile.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        result = null,
                        error = EndpointError.requestDecodeError
                    ))
            } else {
                (ResponseModel<GetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                ))
            }

            val result = responseModel.result
            // Because apply returns the profile itself, the elvis branch raises accountNotFound
            // only when profiles is null, empty or begins with null.
            if (result != null) {
                // A response without any profile means the account doesn't exist
                result.profiles?.firstOrNull()?.apply {
                    // SaveFirstProfileAction calls onNext only if saving returns an account.
                    NCPCore.instance.database.run(SaveFirstProfileAction(accountController, this, observer))
                } ?: observer.onError(
                    AccountController.AccountErrors.accountNotFound.error
                )
            }

            val error = responseModel.error
            // This is checked separately from the result, so a response carrying both can save a
            // profile and still signal an error. tryOnError does not throw if the emitter is
            // already disposed or terminated.
            if (error != null) {
                Logger.log(error)
                observer.tryOnError(error)
            }
        } catch (e: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(
                networkController.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // A decode-error model replaces whatever failed, and the same result and error
            // handling as the main path then runs on it.
            val responseModel = (ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestDecodeError
            ))

            val result = responseModel.result
            if (result != null) {
                result.profiles?.firstOrNull()?.apply {
                    NCPCore.instance.database.run(SaveFirstProfileAction(accountController, this, observer))
                } ?: observer.onError(
                    AccountController.AccountErrors.accountNotFound.error
                )
            }

            // The substitute carries requestDecodeError, so the failure reaches the observer here.
            val error = responseModel.error
            if (error != null) {
                Logger.log(error)
                observer.tryOnError(error)
            }
        }
    }

}
