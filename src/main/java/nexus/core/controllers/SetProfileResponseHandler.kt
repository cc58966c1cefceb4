/*
 * Decodes a raw SetProfile response string, copies a successful profile change into local account
 * data and finishes an Rx emitter. invoke presets a requestDecodeError model and swaps in the
 * parsed model when data is present. For a result, it builds a PublicProfile keyed by accountID
 * and passes it to AccountController.accountUpdates, then calls onNext and onComplete. Errors are
 * raised afterwards with tryOnError. Exceptions from decoding or from the update are logged and
 * answered with a new decode-error model.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

@Suppress("NAME_SHADOWING")
internal class SetProfileResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<SetProfile.Response>,
    private val accountID: String,
    private val accountController: AccountController

) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This preset is the outcome when data is null or the parser returns null.
            var response = ResponseModel<SetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            if (responseData != null) {
                // The TypeToken subclass keeps the generic argument, so the adapter decodes
                // SetProfile.Response inside ResponseModel.
                val type = SetProfileResponseTypeToken().type
                response = networkController.core.json
                    .adapter<ResponseModel<SetProfile.Response>>(type)
                    .fromJson(responseData) ?: response

                // The response's firstname and lastname map onto firstName and lastName. Other
                // PublicProfile fields are left as the constructor sets them.
                response.result?.let {
                    val publicProfile = PublicProfile()
                    publicProfile.accountID = accountID
                    publicProfile.firstName = it.profile.firstname
                    publicProfile.lastName = it.profile.lastname
                    publicProfile.username = it.profile.username
                    publicProfile.avatar = it.profile.avatar
                    // accountUpdates takes an array, and here it receives a single profile for
                    // this account, before subscribers are notified.
                    accountController.accountUpdates(arrayOf(publicProfile))
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                response.error?.let {
                    // If a result already completed the emitter, this tryOnError does nothing.
                    emitter.tryOnError(it)
                }
            } else {
                // With null data the preset model goes out unchanged, so the subscriber receives
                // requestDecodeError.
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
            }
        } catch (ex: Exception) {
            // The last flag is false only when the failing request is PostEndpointErrors itself.
            Logger.log(
                networkController.tag,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // A fresh model is built because the one in the try block is out of scope here.
            var response = ResponseModel<SetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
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
