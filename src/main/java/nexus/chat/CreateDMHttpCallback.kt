/*
 * Handles the OkHttp result of a CreateChannel HTTP request and ends a suspended coroutine through
 * obs. Transport failures, non-successful or empty responses, null decodes and decode exceptions
 * each build a ResponseModel carrying EndpointError.requestNetworkError and resume obs with that
 * error as an exception. A decoded reply either stores its result with
 * channelController.saveChannels in database and resumes with the first saved channel, or resumes
 * with its endpoint error.
 */
package nexus.chat

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

import com.bloomberg.selekt.android.SQLiteDatabase

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CreateDMHttpCallback(
  private val networkController: NetworkController,
  private val request: EndpointRequestType<CreateChannel.Params, CreateChannel.Response>,
  private val obs: CancellableContinuation<ChannelObject?>,
  private val channelController: ChannelController,
  private val database: SQLiteDatabase
) : Callback {

  /**
   * Resumes [obs] with the request's network error.
   */
  override fun onFailure(call: Call, e: IOException) {
    Logger.log(networkController.TAG + ":onFailure", e, true)
    // The IOException itself is only logged. obs receives the generic network error instead.
    val errReturnVal = ResponseModel<CreateChannel.Response>(
      request.method,
      request.id,
      request.version,
      null,
      EndpointError.requestNetworkError
    )
    errReturnVal.result?.let { result ->
      obs.resume(
        channelController.saveChannels(
          database,
          arrayOf<PublicChannel>(result),
          true,
          true
        ).firstOrNull()
      )
    }
    errReturnVal.error?.let {
      Logger.log(it)
      obs.resumeWithException(it)
    }
  }

  /**
   * Decodes the response body and resumes [obs] with the saved channel or the endpoint error.
   */
  override fun onResponse(call: Call, response: Response) {
    // string() reads the whole body once. It gives null only when there is no body, which the
    // check below treats as a failure.
    val responseData = response.body?.string()
    Logger.log(networkController.TAG, "responseBody: $responseData")

    // A status outside 200..299 or a missing body takes the same network-error path as onFailure.
    // The return keeps the decode below from running.
    if (!response.isSuccessful || responseData == null) {
      val errReturnVal = ResponseModel<CreateChannel.Response>(
        request.method,
        request.id,
        request.version,
        null,
        EndpointError.requestNetworkError
      )
      errReturnVal.result?.let { result ->
        obs.resume(
          channelController.saveChannels(
            database,
            arrayOf<PublicChannel>(result),
            true,
            true
          ).firstOrNull()
        )
      }
      errReturnVal.error?.let {
        Logger.log(it)
        obs.resumeWithException(it)
      }
      return
    }

    try {
      // The full generic type lets the adapter build ResponseModel<CreateChannel.Response> instead
      // of a raw ResponseModel.
      val type = CreateDMResponseType().type
      val rtnVal: ResponseModel<CreateChannel.Response>? = networkController.core.json
          .adapter<ResponseModel<CreateChannel.Response>>(type).fromJson(responseData)

      // A body that decodes to null, such as the JSON literal null, is reported as a network
      // error.
      if (rtnVal == null) {
        val errReturnVal = ResponseModel<CreateChannel.Response>(
          request.method,
          request.id,
          request.version,
          null,
          EndpointError.requestNetworkError
        )
        errReturnVal.result?.let { result ->
          obs.resume(
            channelController.saveChannels(
              database,
              arrayOf<PublicChannel>(result),
              true,
              true
            ).firstOrNull()
          )
        }
        errReturnVal.error?.let {
          Logger.log(it)
          obs.resumeWithException(it)
        }
      } else {
        // obs gets the first channel that saveChannels returns for this single result, or null if
        // it returns none.
        rtnVal.result?.let { result ->
          obs.resume(
            channelController.saveChannels(
              database,
              arrayOf<PublicChannel>(result),
              true,
              true
            ).firstOrNull()
          )
        }
        // An error sent back by the endpoint is logged and thrown into the awaiting coroutine.
        rtnVal.error?.let {
          Logger.log(it)
          obs.resumeWithException(it)
        }
      }
    } catch (ex: Exception) {
      // Any exception from decoding, such as malformed JSON or a failure in saveChannels, is
      // logged under the ":decode" tag and reported as a network error.
      Logger.log(networkController.TAG + ":decode", ex, true)

      val errReturnVal = ResponseModel<CreateChannel.Response>(
        request.method,
        request.id,
        request.version,
        null,
        EndpointError.requestNetworkError
      )
      errReturnVal.result?.let { result ->
        obs.resume(
          channelController.saveChannels(
            database,
            arrayOf<PublicChannel>(result),
            true,
            true
          ).firstOrNull()
        )
      }
      errReturnVal.error?.let {
        Logger.log(it)
        obs.resumeWithException(it)
      }
    }
  }
}
