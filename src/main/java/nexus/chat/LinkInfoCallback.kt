/*
 * Settles an OkHttp link-preview call onto an emitter of LinkPreview.Response. Transport failures,
 * non-2xx replies, missing bodies, null decodes and decode exceptions each build a model with
 * requestNetworkError and no result. For those, nothing is emitted and the error is offered with
 * tryOnError. A decoded reply emits its result and completes, then offers its error, if any.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.lang.reflect.Type

import nexus.chat.methods.LinkPreview
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LinkInfoCallback(
   private val networkController: NetworkController,
   private val request: EndpointRequestType<*, *>,
   private val emitter: ObservableEmitter<LinkPreview.Response>
) :
   Callback {
   override fun onFailure(call: Call, e: IOException) {
      Logger.log(networkController.TAG + ":onFailure", e, true)
      val response: ResponseModel<LinkPreview.Response> =
         ResponseModel(
            request.method, request.id, request.version, null, EndpointError.requestNetworkError
         )
      // A result goes out with onNext then onComplete; tryOnError afterwards returns false without
      // signalling once the emitter has completed or been disposed.
      response.result?.let {
         emitter.onNext(it)
         emitter.onComplete()
      }
      response.error?.let {
         emitter.tryOnError(it)
      }
   }

   override fun onResponse(call: Call, response: Response) {
      val responseBody = response.body?.string()
      Logger.log(networkController.TAG, "responseBody: $responseBody")
      if (response.isSuccessful && responseBody != null) {
         try {
            // LinkInfoResponseType keeps the full ResponseModel<LinkPreview.Response> type so the
            // adapter decodes result into that class.
            val type: Type? = LinkInfoResponseType().type
            val jsonAdapter: JsonAdapter<Any?> = networkController.core.json.adapter(type!!)

            jsonAdapter.fromJson(responseBody).let {
               @Suppress("UNCHECKED_CAST")
               val res = it as ResponseModel<LinkPreview.Response>?
               if (res != null) {
                  // Result only: emits and completes. Error only: fails. Both: emits and
                  // completes, so the later tryOnError is dropped. Neither: no terminal signal
                  // comes from this callback.
                  res.result?.let { result ->
                     emitter.onNext(result)
                     emitter.onComplete()
                  }
                  res.error?.let { error ->
                     emitter.tryOnError(error)
                  }

               } else {
                  val response: ResponseModel<LinkPreview.Response> =
                     ResponseModel(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                     )

                  response.result?.let {
                     emitter.onNext(it)
                     emitter.onComplete()
                  }
                  response.error?.let {
                     emitter.tryOnError(it)
                  }
               }
            }
         } catch (e: Exception) {
            // The try spans the decode, the cast and the emitter calls, so a throw from any of
            // them ends here with the network error.
            Logger.log(networkController.TAG + ":decode", e, true)

            val response: ResponseModel<LinkPreview.Response> =
               ResponseModel(
                  request.method,
                  request.id,
                  request.version,
                  null,
                  EndpointError.requestNetworkError
               )

            response.result?.let {
               emitter.onNext(it)
               emitter.onComplete()
            }
            response.error?.let {
               emitter.tryOnError(it)
            }
         }
      } else {
         // The body text was only logged, never decoded, so any server error in it is not
         // surfaced.
         val responseNet: ResponseModel<LinkPreview.Response> =
            ResponseModel(
               request.method,
               request.id,
               request.version,
               null,
               EndpointError.requestNetworkError
            )
         responseNet.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
         }
         responseNet.error?.let {
            emitter.tryOnError(it)
         }
      }
   }
}
