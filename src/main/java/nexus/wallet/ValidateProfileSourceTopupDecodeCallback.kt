/*
 * Decodes a raw response string for validate-profile-source-topup and delivers the outcome to an
 * RxJava emitter. Only a non-null string is decoded, using a Moshi adapter for the reflected
 * response type. If the string is null or the decode returns null, a model carrying
 * requestDecodeError is used instead. A result is emitted followed by completion, and an error is
 * passed to tryOnError. Exceptions are logged, then turned into the same decode-error model and
 * signalled.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateProfileSourceTopup

internal class ValidateProfileSourceTopupDecodeCallback(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<Any>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so that a null string or a null decode still reaches the
            // emitter as requestDecodeError.
            val errorModel = ResponseModel<ValidateProfileSourceTopup.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            val resultModel = responseData?.let { data ->
                val type = ValidateProfileSourceTopupResponseTypeTwo().type
                val adapter: JsonAdapter<Any> = networkController.core.json.adapter(
                    type
                )
                // Only the ResponseModel class is checked at runtime; JSON that decodes to another
                // class throws ClassCastException and lands in the catch block.
                adapter.fromJson(data) as ResponseModel<ValidateProfileSourceTopup.Response>?
            }
            (resultModel ?: errorModel).let { model ->
                model.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                // If a result was already emitted and completed, this tryOnError is ignored
                // because the emitter has terminated.
                model.error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        } catch (ex: Exception) {
                // The last flag is false only when the failing request is the PostEndpointErrors
                // method itself.
                Logger.log(
                    networkController.TAG,
                    ex.message ?: ex.toString(),
                    request.method,
                    request.method != PostEndpointErrors.method
                )

                ResponseModel<ValidateProfileSourceTopup.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                ).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
        }
    }
}
