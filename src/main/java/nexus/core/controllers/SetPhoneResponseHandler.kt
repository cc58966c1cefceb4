/*
 * Function object that decodes a raw SetPhone response string, or null, into a ResponseModel and
 * sends it to an RxJava emitter. A null string, or JSON that decodes to null, becomes a prebuilt
 * model carrying EndpointError.requestDecodeError. A decoded result first triggers
 * accountController.requestGetProfile(null), then onNext and onComplete. An error goes through
 * tryOnError, so an emitter that is already terminated ignores it. An exception is logged and also
 * ends as requestDecodeError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPhone
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetPhoneResponseHandler constructor(

    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<SetPhone.Response>
) : (String?) -> Unit {

    override fun invoke(response: String?) {

        try {

            // This fallback model is built on every call but is emitted only when response is null
            // or fromJson returns null.
            ResponseModel<SetPhone.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestDecodeError
            ).let { decodeError ->

                response?.let { responseData ->
                    val resType = SetPhoneResponseType().type
                    val jsonAdapter: JsonAdapter<ResponseModel<SetPhone.Response>> =
                        networkController.core.json.adapter(resType)

                    jsonAdapter.fromJson(responseData).let {
                        // return@let exits just this innermost let and yields the chosen model. It
                        // does not return from invoke.
                        return@let if (it == null) {
                            decodeError
                        } else {
                            it
                        }
                    }

                } ?: decodeError
            }.let {
                // The profile is requested before the result is emitted. Both happen only when a
                // result is present.
                it.result?.let { result ->
                    accountController.requestGetProfile(null)
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }


        } catch (ex: Exception) {

            // Malformed JSON and type mismatches thrown by fromJson arrive here. The final flag is
            // false only when this request is itself PostEndpointErrors.
            Logger.log(
                networkController.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            ResponseModel<SetPhone.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestDecodeError
            ).let {
                it.result?.let { result ->
                    accountController.requestGetProfile(null)
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }


        }


    }

}
