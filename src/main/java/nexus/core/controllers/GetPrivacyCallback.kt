/*
 * Feeds the OkHttp reply to a privacy-settings request into an RxJava ObservableEmitter. A parsed
 * result is emitted with onNext followed by onComplete, so each reply yields one item at most. A
 * transport failure, a status outside 200..299, a null body, a null parse result or any exception
 * while parsing or emitting each become a requestNetworkError passed to tryOnError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetPrivacy
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetPrivacyCallback(private val networkController: NetworkController,private val request: EndpointRequestType<*, *>,private val emitter: ObservableEmitter<GetPrivacy.Response>):Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        // tryOnError delivers the error only if the emitter is not yet disposed and returns false
        // otherwise. A failure arriving after disposal is therefore dropped instead of reaching
        // the global RxJava error handler.
        ResponseModel<Nothing>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        ).let { response ->
            response.result?.let { result ->
                emitter?.onNext(result)
                emitter?.onComplete()
            }
            response.error?.let { error ->
                emitter?.tryOnError(error)
            }
        }
    }

    override fun onResponse(call: Call, response: Response)
    {
        // The body can be consumed only once, so it is read into this string, which is then both
        // logged and parsed.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG,"responseBody: $responseBody")
        // A status outside 200..299, or a null body, goes straight to the error branch without
        // parsing.
        if(response.isSuccessful&&responseBody!=null)
        {
            try
            {
                // The TypeToken supplies ResponseModel<GetPrivacy.Response> to the adapter, and a
                // null parse result is replaced with a requestNetworkError response. If a response
                // carries both result and error, the emitter completes first, and tryOnError then
                // finds it terminated.
                networkController.core.json.adapter<ResponseModel<GetPrivacy.Response>>(
                    GetPrivacyResponseType().type
                ).fromJson(responseBody).let { response ->
                    (response ?: ResponseModel<Nothing>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    )).let { secondResponse ->
                        secondResponse.result?.let { result ->
                            emitter?.onNext(result)
                            emitter?.onComplete()
                        }
                        secondResponse.error?.let { error ->
                            emitter?.tryOnError(error)
                        }
                    }
                }
            }
            catch(e: Exception)
            {
                Logger.log(networkController.TAG + ":decode", e, true)
                ResponseModel<Nothing>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                ).let { response ->
                    response.result?.let { result ->
                        emitter?.onNext(result)
                        emitter?.onComplete()
                    }
                    response.error?.let { error ->
                        emitter?.tryOnError(error)
                    }
                }
            }
        }
        else
        {
            ResponseModel<Nothing>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            ).let { response ->
                response.result?.let { result ->
                    emitter?.onNext(result)
                    emitter?.onComplete()
                }
                response.error?.let { error ->
                    emitter?.tryOnError(error)
                }
            }
        }
    }
}
