/*
 * Decodes raw response text for an amend-application request and forwards the outcome to an RxJava
 * emitter, as a function value. A default model carrying requestDecodeError is built first. It is
 * replaced by the decoded model only when the text is non-null and decodes to a non-null value.
 * The chosen model then goes through the same dispatch used elsewhere: a result updates the stored
 * application's status and is emitted with completion, and an error goes to tryOnError. Any
 * exception thrown while decoding or dispatching is logged, and the subscriber receives the decode
 * error.
 */
package nexus.passport

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.AmendApplication
import nexus.passport.models.ApplicationObject

class AmendApplicationDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<AmendApplication.Response>
) : (String?) -> Unit  {
    override fun invoke(responseData: String?) {
        try {
            // Falls back to the decode error when there is no data or it decodes to null
            ResponseModel<AmendApplication.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).run decodeError@{
                // When responseData is null, the elvis at the end of this block yields the
                // fallback model.
                responseData?.run {
                    val jsonAdapter: JsonAdapter<ResponseModel<AmendApplication.Response>> =
                        controller.core.json.adapter(AmendApplicationDecodeToken().type)
                    // The label is needed because a plain this here is the response string, not
                    // the fallback model.
                    jsonAdapter.fromJson(this) ?: this@decodeError
                } ?: this
            }.run {
                result?.run {
                    NCPCore.getInstance().database.run {
                        ApplicationObject.findBy(
                            db = this,
                            id = applicationID
                        )?.let {
                            it.status = status
                            it.update(this)
                        }
                    }

                    emitter.onNext(this)
                    emitter.onComplete()
                }
                error?.run { emitter.tryOnError(this) }
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is itself the
            // PostEndpointErrors method.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            ResponseModel<AmendApplication.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).run {
                result?.run {
                    NCPCore.getInstance().database.run {
                        ApplicationObject.findBy(
                            db = this,
                            id = applicationID
                        )?.let {
                            it.status = status
                            it.update(this)
                        }
                    }

                    emitter.onNext(this)
                    emitter.onComplete()
                }
                error?.run { emitter.tryOnError(this) }
            }
        }
    }
}
