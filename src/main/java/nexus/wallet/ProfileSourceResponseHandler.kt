/*
 * A function object that takes the raw text of a descriptions response and decodes it with the
 * adapter for ProfileSourceResponseType. It routes the result the same way as the request
 * callback: the first description goes to ProfileSourceSaveAction, an empty list signals
 * descriptionsNotFound, and any error is logged and signalled on the emitter. Unlike the callback,
 * missing or undecodable text is reported as requestDecodeError.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.lang.reflect.Type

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
 * Decodes a raw descriptions response string and routes it either to ProfileSourceSaveAction or to the
 * emitter's error path.
 */
class ProfileSourceResponseHandler(
        private val request: EndpointRequestType<*, *>,
        private val networkController: NetworkController,
        private val database: SQLiteDatabase,
        private val walletController: WalletController,
        private val profile: ProfileSourceGet.Response,
        private val source: SourceGet.Response,
        private val emitter: ObservableEmitter<ProfileSourceObject>
): (String?) -> Unit {
    /**
     * Called with the response text, which may be null.
     */
    override fun invoke(responseData: String?) {
        try {
            // Starts from a requestDecodeError model, so null input, or JSON that decodes to null,
            // ends up on the error path. For example, invoke(null) skips the block below and emits
            // requestDecodeError.
            var responseModel = ResponseModel<DescriptionsGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            responseData?.let {
                val type: Type = ProfileSourceResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<DescriptionsGet.Response>> = networkController.core.json.adapter(type)
                // A successful decode replaces the default model entirely, so its error is
                // whatever the server sent, possibly none. A parse exception skips this assignment
                // and jumps to the catch.
                responseModel = jsonAdapter.fromJson(it) ?: responseModel
            }

            // The first description, if any, goes to the save action, and an empty list signals
            // descriptionsNotFound.
            responseModel.result?.let { result ->
                result.descriptions.firstOrNull()?.let { descriptions ->
                    NCPCore.instance.database.run(
                        ProfileSourceSaveAction(
                            walletController,
                            profile,
                            source,
                            descriptions,
                            emitter
                        )
                    )
                } ?: database.run {
                    emitter.onError(
                        WalletController.WalletControllerError.descriptionsNotFound.error
                    )
                }
            }

            // Checked after the result branch and independently of it, so a decoded server error
            // is logged and signalled here.
            responseModel.error?.let {
                Logger.log(it)
                emitter.onError(it)
            }
        } catch (exception: Exception) {
            // Logs the exception message, or its toString when the message is null, together with
            // the request method. The last argument is false only when the method equals
            // PostEndpointErrors.method.
            Logger.log(networkController.TAG, exception.message ?: exception.toString(), request.method, request.method != PostEndpointErrors.method)
            // Any exception in the try, whether from decoding, the save action or the emitter, is
            // reported as requestDecodeError.
            var responseModel = ResponseModel<DescriptionsGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            responseModel.result?.let { result ->
                result.descriptions.firstOrNull()?.let { descriptions ->
                    NCPCore.instance.database.run(
                        ProfileSourceSaveAction(
                            walletController,
                            profile,
                            source,
                            descriptions,
                            emitter
                        )
                    )
                } ?: database.run {
                    emitter.onError(
                        WalletController.WalletControllerError.descriptionsNotFound.error
                    )
                }
            }

            responseModel.error?.let {
                Logger.log(it)
                emitter.onError(it)
            }
        }
    }
}
