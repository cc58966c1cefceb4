/*
 * Settles the OkHttp call that removes a recipient from a channel. Each outcome ends one of two
 * ways: LeaveChannelTransaction runs on channelController.core.database, or the Boolean emitter
 * gets onError. Transport failures, non-2xx replies, missing bodies, null decodes and decode
 * exceptions all build a model holding requestNetworkError. Their end therefore turns only on
 * whether that error's id matches requestTimeOutError's. A decoded server reply is judged on its
 * own error and result.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.lang.reflect.Type

import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Finishes a leave-channel HTTP call. A result, or any error whose id differs from the timeout's,
 * runs LeaveChannelTransaction to finish the leave locally. Anything else sends onError to the
 * emitter.
 */
class LeaveChannelCallback(
   private val networkController: NetworkController,
   private val request: EndpointRequestType<*, *>,
   private val channelController: ChannelController,
   private val obs: ObservableEmitter<Boolean>,
   private val channelId: String
) :
   Callback {
   override fun onFailure(call: Call, e: IOException) {
      Logger.log(networkController.TAG + ":onFailure", e, true)
      // Built with a null result, so the test below turns only on the id of requestNetworkError.
      val response: ResponseModel<LeaveRecipientFromChannel.Response> =
         ResponseModel(
            request.method, request.id, request.version, null, EndpointError.requestNetworkError
         )
      // Any error other than a timeout still counts as having left the channel
      if (response.result is LeaveRecipientFromChannel.Response
         || (response.error != null && response.error!!.id != EndpointError.requestTimeOutError.id)
      ) {
         channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
      } else {
         // Throwable(error) wraps the endpoint error as the cause, so subscribers read it from
         // cause rather than from the thrown type.
         obs.onError(Throwable(response.error))
      }
   }

   override fun onResponse(call: Call, response: Response) {
      // string() reads and closes the whole body, so it is taken once and the same text feeds both
      // the log and the decoder.
      val responseBody = response.body?.string()
      Logger.log(networkController.TAG, "responseBody: $responseBody")
      // isSuccessful means a 2xx status; any other status, or a missing body, skips decoding and
      // goes to the else branch.
      if (response.isSuccessful && responseBody != null) {
         try {

            val type: Type? = LeaveChannelResponseType().type
            val jsonAdapter: JsonAdapter<Any?> = networkController.core.json.adapter(type!!)

            // A null from fromJson falls to the synthetic network error below; a parse exception
            // lands in the catch instead.
            jsonAdapter.fromJson(responseBody).let {
               @Suppress("UNCHECKED_CAST")
               val res = it as ResponseModel<LeaveRecipientFromChannel.Response>?
               if (res != null) {
                  // An error, when present, decides over the result
                  if ((res.error == null && res.result is LeaveRecipientFromChannel.Response)
                     || (res.error != null && res.error!!.id != EndpointError.requestTimeOutError.id)
                  ) {
                     // Reached by a reply with only a result, or with any error whose id is not
                     // the timeout's, even if a result is also present; a reply with neither ends
                     // in onError with a null cause.
                     channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))

                  } else {
                     obs.onError(Throwable(res.error))
                  }
               } else {
                  // Same model as in onFailure, so a null decode ends exactly like a transport
                  // failure.
                  val response: ResponseModel<LeaveRecipientFromChannel.Response> =
                     ResponseModel(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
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
         } catch (e: Exception) {
            // The try spans the decode, the unchecked cast and the calls on each branch, so a
            // throw from any of them ends here.
            Logger.log(networkController.TAG + ":decode", e, true)
            val response: ResponseModel<LeaveRecipientFromChannel.Response> =
               ResponseModel(
                  request.method,
                  request.id,
                  request.version,
                  null,
                  EndpointError.requestNetworkError
               )
            if (response.result is LeaveRecipientFromChannel.Response
               || (response.error != null && response.error!!.id != EndpointError.requestTimeOutError.id)
            ) {
               channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
            } else {
               obs.onError(Throwable(response.error))
            }
         }
      } else {
         // The body text, if any, was only logged and not decoded, so a server error inside it is
         // not used.
         val responseNet: ResponseModel<LeaveRecipientFromChannel.Response> =
            ResponseModel(
               request.method,
               request.id,
               request.version,
               null,
               EndpointError.requestNetworkError
            )
         if (responseNet.result is LeaveRecipientFromChannel.Response
            || (responseNet.error != null && responseNet.error!!.id != EndpointError.requestTimeOutError.id)
         ) {
            channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
         } else {
            obs.onError(Throwable(responseNet.error))
         }
      }
   }
}
