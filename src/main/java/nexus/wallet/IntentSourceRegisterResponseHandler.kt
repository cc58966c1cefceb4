/*
 * Decodes a raw response string for IntentSourceRegister and sends it to an RxJava emitter as one
 * terminal signal. A model preloaded with EndpointError.requestDecodeError stands in when the data
 * is null or decodes to something that is not a ResponseModel. A thrown exception is logged and
 * leads to the same error.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.source.IntentSourceRegister

internal class IntentSourceRegisterResponseHandler(private val request: EndpointRequestType<*, *>,
                                           private val controller: NetworkController,
                                           private val emitter: ObservableEmitter<IntentSourceRegister.Response>)
        : (String?) -> Unit {

    override fun invoke(responseData: String?) { try {
            // Built first so that both the null-input branch and the failed-cast branch reuse it.
            // Its decode error is what the subscriber receives in those cases.
            ResponseModel<IntentSourceRegister.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError).let {
                (if ( responseData == null )
                    it
                else
                    controller.core.json.run {

                        val type = IntentSourceRegisterResponseType().type
                        (controller.core.json.adapter<Any>(type).fromJson(responseData) as? ResponseModel<IntentSourceRegister.Response>) ?:
                        it
                    }).also {
                    // A result is emitted and the stream completed. If the same model also carries
                    // an error, that error is not delivered, because tryOnError on a completed
                    // emitter does nothing.
                    it.result?.let { success ->
                        emitter.onNext(success)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is the PostEndpointErrors
            // method itself.
            Logger.log(controller.tag,
                    ex.message ?: ex.toString(),
                    request.method,
                    request.method != PostEndpointErrors.method)
            ResponseModel<IntentSourceRegister.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError).let {
                it.result?.let { success ->
                    emitter.onNext(success)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
