/*
 * Decodes a raw leave-channel reply string passed in as a function argument, and settles it the
 * same two ways as the HTTP callback: LeaveChannelTransaction on the database, or onError on the
 * emitter. A null string, a null decode or any exception becomes a model carrying
 * requestDecodeError. Those paths therefore hinge on that error's id against the timeout's.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.lang.reflect.Type

import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class LeaveChannelResponseHandler(
   private val request: EndpointRequestType<*, *>,
   private val networkController: NetworkController,
   private val channelController: ChannelController,
   private val obs: ObservableEmitter<Boolean>,
   private val channelId: String
) : (String?) -> Unit {

   override fun invoke(rawValue: String?) {
      try {
         // Prebuilt so that a null decode can fall back to it through the elvis below.
         val decodeError: ResponseModel<LeaveRecipientFromChannel.Response> =
            ResponseModel(
               request.method,
               request.id,
               request.version,
               null,
               EndpointError.requestDecodeError
            )

         if (rawValue != null) {

            val type: Type? = LeaveChannelResponseType().type
            val jsonAdapter: JsonAdapter<Any?> = networkController.core.json.adapter(type!!)

            // The cast checks only the raw ResponseModel class; a different decoded class throws
            // ClassCastException into the catch.
            @Suppress("UNCHECKED_CAST")
            val res = (jsonAdapter.fromJson(rawValue) ?: decodeError) as ResponseModel<LeaveRecipientFromChannel.Response>

            // An error, when present, decides over the result; only a timeout fails the leave
            if ((res.error == null && res.result is LeaveRecipientFromChannel.Response)
               || (res.error != null && res.error!!.id != EndpointError.requestTimeOutError.id)
            ) {
               channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
            } else {
               obs.onError(Throwable(res.error))
            }
         } else {
            // Null input gets the same decode-error model, so it ends like a null decode.
            val response: ResponseModel<LeaveRecipientFromChannel.Response> =
               ResponseModel(
                  request.method,
                  request.id,
                  request.version,
                  null,
                  EndpointError.requestDecodeError
               )
            if (response.result is LeaveRecipientFromChannel.Response
               || (response.error != null && response.error!!.id != EndpointError.requestTimeOutError.id)
            ) {
               channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
            } else {
               obs.onError(Throwable(response.error))
            }
         }
      } catch (error: Exception) {
         // The last argument is false only when the failing request is itself the
         // PostEndpointErrors method; what that switches is up to Logger.
         Logger.log(
            networkController.TAG,
            error.message ?: error.toString(),
            request.method,
            request.method != PostEndpointErrors.method
         )
         // The try covers the decode, the cast and the transaction or onError calls, so a throw
         // from any of them ends here.
         val response: ResponseModel<LeaveRecipientFromChannel.Response> =
            ResponseModel(
               request.method, request.id, request.version, null, EndpointError.requestDecodeError
            )
         if (response.result is LeaveRecipientFromChannel.Response
            || (response.error != null && response.error!!.id != EndpointError.requestTimeOutError.id)
         ) {
            channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
         } else {
            obs.onError(Throwable(response.error))
         }
      }
   }
}
