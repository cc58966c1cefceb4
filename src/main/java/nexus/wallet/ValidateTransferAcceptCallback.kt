/*
 * Bridges an OkHttp call to an RxJava ObservableEmitter for the ValidateTransferAccept endpoint.
 * OkHttp calls onFailure for transport errors and onResponse otherwise. onResponse reads the body
 * as a string and decodes it with a Moshi adapter taken from the controller's core JSON instance.
 * A decoded result is passed to onNext followed by onComplete, and a decoded error goes to
 * tryOnError. Each failure path (IOException, non-2xx status, null body, null decode or decode
 * exception) builds a ResponseModel that echoes request.method, id and version with
 * EndpointError.requestNetworkError, and sends it through the same result and error branches.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateTransferAccept
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ValidateTransferAcceptCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>,
                                      private val emitter: ObservableEmitter<ValidateTransferAccept.Response>) : Callback
{
    override fun onFailure(call: Call, e: IOException)
    {

        Logger.log("${controller.tag}:onFailure", e,true)
        // Only the error argument is passed here, and whichever of result and error is non-null
        // decides whether the emitter completes or errors.
        val response = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

        response.result?.also {
            emitter.onNext(it)
            emitter.onComplete()
        }

        response.error?.also {

            Logger.log(it)
            // tryOnError is used instead of onError, so if the subscriber has already disposed,
            // RxJava returns false and drops the error rather than routing it to the global error
            // handler.
            emitter.tryOnError(it)

        }
    }

    override fun onResponse(call: Call, response: Response)
    {
        // The body is read into a string exactly once, because an OkHttp body can be consumed only
        // once; later steps use responseBody rather than response.body.
        val responseBody: String? = response.body?.string()

        Logger.log(controller.tag, "responseBody: $responseBody")

        // Both a 2xx status and a non-null body are required. A 404 or 500, or a missing body,
        // skips decoding and falls to the final else.
        if (response.isSuccessful && responseBody != null)
        {
            try
            {
                // The TypeToken serves only to obtain the full generic Type
                // ResponseModel<ValidateTransferAccept.Response>, which Moshi needs to build an
                // adapter that also covers the nested parameter.
                val adapter: JsonAdapter<ResponseModel<ValidateTransferAccept.Response>> = controller.core.json.adapter(ValidateTransferAcceptCallbackToken().type)

                // fromJson can return null, for example when the body is the JSON literal null,
                // and that case is handled by the else branch below.
                val responseModel: ResponseModel<ValidateTransferAccept.Response>? = adapter.fromJson(responseBody)

                if (responseModel != null)
                {
                    // If a model carried both result and error, onNext and onComplete run first,
                    // and the later tryOnError then finds the emitter already terminated and
                    // returns false.
                    responseModel.result?.also {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    responseModel.error?.also {

                        Logger.log(it)
                        emitter.tryOnError(it)
                    }

                }
                else
                {
                    val fail = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

                    fail.result?.also {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    fail.error?.also {

                        Logger.log(it)
                        emitter.tryOnError(it)

                    }
                }

            }
            catch (exception: Exception)
            {
                // Malformed JSON or a Moshi data mismatch lands here. It is reported as
                // requestNetworkError, not as a decode error.
                Logger.log("${controller.tag}:decode", exception, true)

                val fail = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

                fail.result?.also {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                fail.error?.also {

                    Logger.log(it)
                    emitter.tryOnError(it)

                }
            }

        }
        else
        {
            // A non-success status or null body reaches here, and the server's reply is discarded
            // except for the log line above.
            val fail = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

            fail.result?.also {
                emitter.onNext(it)
                emitter.onComplete()
            }

            fail.error?.also {

                Logger.log(it)
                emitter.tryOnError(it)

            }
        }
    }

}
