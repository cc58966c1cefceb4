/*
 * Turns a raw profile-source reply into a ProfileSourceObject by chaining three steps: decode the
 * profile, fetch its source, then fetch that source's descriptions. Each request is made inside
 * the previous one's callback, so the steps run strictly in order. The profile, the source and the
 * first description are handed together to a ProfileSourceSaveAction run on the database, which is
 * given the emitter. At every stage an error reply is logged and passed to emitter.onError.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.squareup.moshi.Types
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject

/**
 * Used as a function from the reply body (possibly null) to Unit; all outcomes reach the caller
 * only through the emitter.
 */
class ProfileGetSourceRequest(private val request: EndpointRequestType<*, *>,
                              private val network: NetworkController,
                              @Suppress("unused") private val database: SQLiteDatabase,
                              private val walletController: WalletController,
                              private val emitter: ObservableEmitter<ProfileSourceObject>): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val decodeError = ResponseModel<ProfileSourceGet.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            // A null body, a null result from fromJson and a reply with neither result nor error
            // all fall back to decodeError, so a missing profile is reported as a decode error
            // rather than silently ignored.
            val response: ResponseModel<ProfileSourceGet.Response> = responseData?.let {
                // The parameterized type lets Moshi decode the generic result field as
                // ProfileSourceGet.Response; malformed JSON throws here and is caught below.
                network.core.json.adapter<ResponseModel<ProfileSourceGet.Response>>(
                    Types.newParameterizedType(ResponseModel::class.java, ProfileSourceGet.Response::class.java)
                ).fromJson(it)
            } ?: decodeError

            handleProfile(if (response.result == null && response.error == null) decodeError else response)
        } catch (e: Exception) {
            // The final flag is false only when the failing request's method equals
            // PostEndpointErrors.method.
            Logger.log(network.TAG, e.message ?: e.toString(), request.method,
                request.method != PostEndpointErrors.method)
            // Any exception becomes the same requestDecodeError built above, keeping the original
            // method, id and version, so the emitter still receives an error.
            handleProfile(ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            ))
        }
    }

    /**
     * Result and error are handled independently, each acting only when its own field is non-null.
     * invoke never passes a response with neither set.
     */
    private fun handleProfile(response: ResponseModel<ProfileSourceGet.Response>) {
        response.result?.let { profile ->
            val params = SourceGet.Params(profile.sourceID)
            val sourceGet = SourceGet(params)

            NCPCore.instance.network.request(sourceGet) { sourceResponse ->
                sourceResponse.result?.let { source ->
                    val descriptionsParams = DescriptionsGet.Params(NCPCore.currentLanguage, arrayOf(profile.sourceID))
                    val descriptionsGet = DescriptionsGet(descriptionsParams)

                    NCPCore.instance.network.request(descriptionsGet) { descriptionsResponse ->
                        descriptionsResponse.result?.let { details ->
                            val description = details.descriptions.firstOrNull()
                            if (description != null) {
                                // The last step of the chain runs on the database with the first description.
                                val store = ProfileSourceSaveAction(
                                    walletController, profile, source, description, emitter
                                )
                                NCPCore.instance.database.run(store)
                            } else {
                                // An empty descriptions list is reported as descriptionsNotFound
                                // instead of saving a source with no description.
                                emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                            }
                        }

                        // As in handleProfile, the descriptions error is checked separately from
                        // its result.
                        descriptionsResponse.error?.let {
                            Logger.log(it)
                            emitter.onError(it)
                        }
                    }
                }

                // A source error is logged and sent to the emitter; the descriptions request is
                // made only from the result branch above.
                sourceResponse.error?.let {
                    Logger.log(it)
                    emitter.onError(it)
                }
            }
        }

        // A decode failure from invoke arrives here as requestDecodeError and ends up on the
        // emitter.
        response.error?.let {
            Logger.log(it)
            emitter.onError(it)
        }
    }
}
