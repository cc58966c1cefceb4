/*
 * Turns each outcome of the OkHttp descriptions call into a
 * ResponseModel<DescriptionsGet.Response> and routes it through one repeated pattern. If the
 * result has descriptions, the first entry, together with the profile, source and emitter given at
 * construction, goes to ProfileSourceSaveAction through NCPCore's database. An empty list signals
 * descriptionsNotFound, and a set error is logged and signalled on the emitter. onFailure, and the
 * non-2xx, null-body, JSON-null and exception branches of onResponse, all build a model carrying
 * requestNetworkError, so their error check fires.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.lang.reflect.Type

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for the descriptions request made while saving a profile source. Every outcome
 * either queues a ProfileSourceSaveAction or signals an error on the emitter.
 */
class ProfileSourceRequestCallback(
        private val networkController: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val database: SQLiteDatabase,
        private val walletController: WalletController,
        private val profile: ProfileSourceGet.Response,
        private val source: SourceGet.Response,
        private val emitter: ObservableEmitter<ProfileSourceObject>
): Callback {
    /**
     * Called by OkHttp when the call fails before any response arrives, such as on a connection or
     * I/O error. The IOException is logged here, and the caller sees only
     * EndpointError.requestNetworkError.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        var responseModel = ResponseModel<DescriptionsGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )

        // Result branch: firstOrNull takes only the first descriptions entry, so any extra entries
        // are ignored. An empty list falls to the elvis branch, which signals descriptionsNotFound
        // inside database.run.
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

        // Checked after the result branch and separately from it. This model was built with
        // requestNetworkError, so the error is logged and passed to emitter.onError.
        responseModel.error?.let {
            Logger.log(it)
            emitter.onError(it)
        }
    }

    /**
     * Called by OkHttp once a response arrives, whatever its HTTP status. Every failure outcome in
     * this method is folded into the same requestNetworkError path that onFailure uses.
     */
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and can be called only once per response. It
        // is null when the response has no body, and the same text is reused for logging and
        // decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // Decoding is attempted only for 2xx responses that have a body. For example, a 500, or a
        // 200 with no body, goes straight to the final else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The anonymous TypeToken subclass keeps the full generic type
                // ResponseModel<DescriptionsGet.Response>, which a plain class literal would lose
                // to erasure, so the adapter can build the nested result.
                val resType: Type = object : TypeToken<ResponseModel<DescriptionsGet.Response>>() {}.type
                val jsonAdapter: JsonAdapter<ResponseModel<DescriptionsGet.Response>> = networkController.core.json.adapter(resType)
                // Malformed JSON or a type mismatch throws and lands in the catch below. The JSON
                // literal null decodes to null and takes the else branch.
                val decoded = jsonAdapter.fromJson(responseBody)
                if (decoded != null) {
                    val responseModel = decoded
                    // Same routing as in onFailure, now fed by server data: the first decoded
                    // description is saved, and an empty list signals descriptionsNotFound.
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

                    // A decoded body may carry a server error. It is logged and signalled
                    // independently of the result branch above.
                    responseModel.error?.let {
                        Logger.log(it)
                        emitter.onError(it)
                    }
                } else {
                    // Reached when the body is the JSON literal null; this is reported as a
                    // network error, not a decode error.
                    var responseModel = ResponseModel<DescriptionsGet.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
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
            } catch (exception: Exception) {
                // The try also covers the save-action and emitter calls above, so an exception
                // thrown there is also logged here and reported as requestNetworkError.
                Logger.log("${networkController.TAG}:decode", exception, true)
                var responseModel = ResponseModel<DescriptionsGet.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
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
        } else {
            // Non-2xx status or missing body: beyond the log line above, neither the HTTP status
            // nor the body text is passed on, only requestNetworkError.
            var responseModel = ResponseModel<DescriptionsGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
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
