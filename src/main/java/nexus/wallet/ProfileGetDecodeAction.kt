/*
 * Turns a raw profile response string, or null, into an outcome sent to an RxJava emitter of
 * ProfileObject. It starts from a fallback ResponseModel with the request's method, id and version
 * and a decode error. When there is text, it decodes it with the core JSON adapter, using the type
 * captured by ProfileGetDecodeResponseType. A decoded result goes to ProfileSaveAction on
 * NCPCore's database with the emitter, and a decoded error is logged and passed to tryOnError.
 * With no text, a null decode or a thrown exception, the fallback's decode error reaches the
 * emitter instead, unless that model holds a result.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.models.ProfileObject

class ProfileGetDecodeAction(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val walletController: WalletController,
    private val emitter: ObservableEmitter<ProfileObject>,
): (String?)->Unit
{
    override fun invoke(responseData: String?)
    {
        try {
            ResponseModel<ProfileGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError,
            ).apply {
                
                // responseData?.apply returns the string itself when it is non-null, so the outer
                // elvis fallback runs only for null input, never for text that fails to decode.
                responseData?.apply {
                    val resType = ProfileGetDecodeResponseType().type
                    networkController.core.json.adapter<ResponseModel<ProfileGet.Response>>(resType)
                        .fromJson(this)?.apply {
                                // result and error here belong to the decoded model, not the
                                // fallback, and each is checked on its own, so a reply carrying
                                // both runs ProfileSaveAction and also signals the error.
                                result?.apply {
                                    NCPCore.instance.database.run(
                                        ProfileSaveAction(
                                            walletController,
                                            this,
                                            emitter
                                        )
                                    )
                                }
                                error?.apply {
                                    Logger.log(this)
                                    emitter.tryOnError(this)
                                }
                        }
                        
                        // Nothing decoded: fall back to the decode error model
                        ?: result?.apply {
                            // Inside the string's apply, result and error resolve to the outer
                            // fallback model, which was built with no result argument and with
                            // requestDecodeError as its error.
                            NCPCore.instance.database.run(
                                ProfileSaveAction(
                                    walletController,
                                    this,
                                    emitter
                                )
                            )
                        }
                        ?: error?.apply {
                            Logger.log(this)
                            emitter.tryOnError(this)
                        }
                }
                
                    // No response data: fall back to the decode error model
                    ?: result?.apply {
                        NCPCore.instance.database.run(
                            ProfileSaveAction(
                                walletController,
                                this,
                                emitter
                            )
                        )
                    }
                    ?: error?.apply {
                        Logger.log(this)
                        emitter.tryOnError(this)
                    }
            }
        }
        catch (ex: Exception)
        {
            // Any exception thrown in the try, such as malformed JSON, is logged; the last
            // argument is false only when the failing request's method is
            // PostEndpointErrors.method.
            Logger.log(
                networkController.TAG,
                ex.message ?: ex.toString(),
                request.method,
                PostEndpointErrors.method != request.method
            )
            ResponseModel<ProfileGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError,
            ).apply {
                result?.apply {
                    NCPCore.instance.database.run(
                        ProfileSaveAction(
                            walletController,
                            this,
                            emitter
                        )
                    )
                }
                error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            }
        }
    }
}
