/*
 * Bridges an OkHttp call to an RxJava ObservableEmitter for the ValidateTransferRequest endpoint.
 * Transport errors arrive in onFailure, and any HTTP reply arrives in onResponse, where the body
 * is read once, logged and decoded through the controller's core Moshi instance. A decoded result
 * is emitted and completes the stream, and a decoded error is logged and sent to tryOnError. A
 * network exception, non-2xx status, null body, null decode or thrown decode exception each
 * produce a ResponseModel with the request's method, id and version and
 * EndpointError.requestNetworkError, which is routed the same way.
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
import nexus.wallet.methods.validate.ValidateTransferRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ValidateTransferRequestCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>,
                                      private val emitter: ObservableEmitter<ValidateTransferRequest.Response>) : Callback
{
    override fun onFailure(call: Call, e: IOException)
    {

        Logger.log("${controller.tag}:onFailure", e,true)
        // Only error is supplied here, and the result and error checks below choose between
        // completing and erroring the emitter.
        val response = ResponseModel<ValidateTransferRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

        response.result?.also {
            emitter.onNext(it)
            emitter.onComplete()
        }

        response.error?.also {

            Logger.log(it)
            // tryOnError returns false and swallows the error if the downstream has already
            // disposed, instead of sending it to RxJava's global handler.
            emitter.tryOnError(it)

        }
    }

    override fun onResponse(call: Call, response: Response)
    {
        // An OkHttp body can be consumed only once, so it is captured here and reused for both the
        // log line and decoding.
        val responseBody: String? = response.body?.string()

        Logger.log(controller.tag, "responseBody: $responseBody")

        // Decoding needs both a 2xx code and a non-null body, so for example a 500 with a JSON
        // error payload still goes to the else branch.
        if (response.isSuccessful && responseBody != null)
        {
            try
            {
                // The TypeToken supplies the parameterized Type
                // ResponseModel<ValidateTransferRequest.Response> that Moshi needs for the generic
                // field.
                val adapter: JsonAdapter<ResponseModel<ValidateTransferRequest.Response>> = controller.core.json.adapter(ValidateTransferRequestCallbackToken().type)

                // A body of literal null decodes to null, which leads to the fallback in the else
                // branch.
                val responseModel: ResponseModel<ValidateTransferRequest.Response>? = adapter.fromJson(responseBody)

                if (responseModel != null)
                {
                    // When result is set, onComplete terminates the emitter, so an error present
                    // in the same model would then make tryOnError return false.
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
                    val fail = ResponseModel<ValidateTransferRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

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
                // JSON syntax or type mismatches end up here and are reported to the subscriber as
                // requestNetworkError.
                Logger.log("${controller.tag}:decode", exception, true)

                val fail = ResponseModel<ValidateTransferRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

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
            // This branch covers a non-2xx status or a missing body. Only the logged text above
            // keeps the server's reply.
            val fail = ResponseModel<ValidateTransferRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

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
