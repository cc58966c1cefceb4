package nexus.call.helpers

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nexus.call.CallManager
import nexus.call.methods.requests.CallEndpointReport
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

// Reports the participant state of an endpoint in a call.
// It encodes the endpoint request and sends it over HTTP or the socket, and it
// reports failures and timeouts through the logger.
@Suppress("UNCHECKED_CAST")
fun CallManager.endpointReport(callId:String,
                               endpointId:String,
                               state: PublicCall.ParticipantState) {
  val params = CallEndpointReport.Params(
      callId,
      endpointId,
      state.name
  )
  val req = CallEndpointReport(params)
  // The subject is the constant SOCKET, so only the SOCKET branch runs; the HTTP branches are
  // reached only if this subject changes.
  when (NetworkController.RequestType.SOCKET) {
    NetworkController.RequestType.HTTP,
    NetworkController.RequestType.HTTP_AUTH,
    NetworkController.RequestType.HTTP_DEFAULT -> {
      try {
        // The HTTP path gives each report a fresh random id, which the request model and any error
        // built in the callbacks both carry.
        req.id = UUID.randomUUID().toString()
        // If params is not a NetworkObject, the cast throws here and the outer catch logs
        // requestEncodeError.
        val requestModel = RequestModel(req.id, req.version, req.method, req.params as NetworkObject)
        val requestToken = object : TypeToken<RequestModel<CallEndpointReport.Params>>() {}.type
        val adapter = core.network.core.json.adapter<RequestModel<CallEndpointReport.Params>>(requestToken)
        val encodedString = adapter.toJson(requestModel)
        Logger.log(core.network.TAG, "request: $encodedString", false)

        // The pair holds headers first and the target URL second. HTTP_DEFAULT uses the default
        // config, and every other type uses the account config.
        val headers = if (NetworkController.RequestType.SOCKET == NetworkController.RequestType.HTTP_DEFAULT) {
          core.network.defaultConfig.getHeaders(false, true) to core.network.defaultConfig.httpUrl
        } else {
          // The first flag is true only for HTTP_AUTH. The API key always comes from the default
          // config, even when the account config supplies the headers.
          core.network.accountConfig.getHeaders(
              NetworkController.RequestType.SOCKET == NetworkController.RequestType.HTTP_AUTH,
              true,
              core.network.defaultConfig.apiKey
          ) to core.network.accountConfig.httpUrl
        }
        val httpRequest = Request.Builder()
            .headers(headers.first)
            .post(
                RequestBody.create(
                    MediaType.parse("UTF-8"),
                    encodedString
                )
            )
            .url(headers.second)
            .build()
        val httpCall = core.network.apiClient.newCall(httpRequest)
        httpCall.enqueue(object : Callback {
          // Runs on an I/O failure or cancellation, and logs requestNetworkError with the same id.
          override fun onFailure(call: Call, e: IOException) {
            Logger.log(core.network.TAG + ":onFailure", e, true)
            val errorResponse = ResponseModel(
                req.method,
                req.id,
                req.version,
                null,
                EndpointError.requestNetworkError
            )
            errorResponse.error?.let { Logger.log(it) }
          }

          override fun onResponse(call: Call, response: Response) {
            // The OkHttp body can be read only once, so it is read here and the same string is
            // used for logging and decoding.
            val responseString = response.body?.string()
            Logger.log(core.network.TAG, "responseBody: $responseString")
            // A non-2xx status or a missing body gets the same requestNetworkError as a transport
            // failure.
            if (response.isSuccessful && responseString != null) {
              try {
                val responseToken = object : TypeToken<ResponseModel<PublicCall>>() {}.type
                val responseAdapter = core.network.core.json.adapter<ResponseModel<PublicCall>>(responseToken)
                // This local hides the OkHttp response parameter for the rest of this block.
                val response = responseAdapter.fromJson(responseString)
                if (response != null) {
                  (response.result as? PublicCall)?.let {
                    // Todo: Handle response here if needed
                  }
                  response.error?.let { Logger.log(it) }
                } else {
                  val errorResponse = ResponseModel(
                      req.method,
                      req.id,
                      req.version,
                      null,
                      EndpointError.requestNetworkError
                  )
                  (errorResponse.result as? PublicCall)?.let {
                    // Todo: Handle response here if needed

                  }
                  errorResponse.error?.let { Logger.log(it) }
                }
              } catch (e: Exception) {
                Logger.log(core.network.TAG + ":decode", e, true)
                val errorResponse = ResponseModel(
                    req.method,
                    req.id,
                    req.version,
                    null,
                    EndpointError.requestNetworkError
                )
                errorResponse.error?.let { Logger.log(it) }
              }
            } else {
              val errorResponse = ResponseModel(
                  req.method,
                  req.id,
                  req.version,
                  null,
                  EndpointError.requestNetworkError
              )
              errorResponse.error?.let { Logger.log(it) }
            }
          }
        })
      } catch (e: Exception) {
        Logger.log(core.network.TAG + ":encode", e, true)
        val errorResponse = ResponseModel(
            req.method,
            req.id,
            req.version,
            null,
            EndpointError.requestEncodeError
        )
        errorResponse.error?.let { Logger.log(it) }
      }
    }
    NetworkController.RequestType.SOCKET -> {
      with(core.network) {
        try {
          // The socket path keeps req.id as it stands, and that value is the key in requests for
          // this entry.
          val requestModel = RequestModel(req.id, req.version, req.method, req.params as NetworkObject)
          val requestToken = object : TypeToken<RequestModel<CallEndpointReport.Params>>() {}.type
          val adapter = core.json.adapter<RequestModel<CallEndpointReport.Params>>(requestToken)
          val encodedRequest = adapter.toJson(requestModel)

          // Fires after 5000 ms (1000 * 5L). It logs requestTimeOutError, stops the timer thread
          // and drops the pending entry for req.id.
          val timer = Timer()
          timer.schedule(object : TimerTask() {
            override fun run() {
              val errorResponse = ResponseModel(
                  req.method,
                  req.id,
                  req.version,
                  null,
                  EndpointError.requestTimeOutError
              )
              errorResponse.error?.let { Logger.log(it) }
              timer.cancel()
              requests.remove(req.id)
              Log.e(TAG, "TimeOut: ${req.method}")
            }
          }, 1000 * 5L)

          val webSocketRequest = NetworkController.WebSocketRequest(
              req.id,
              ByteString.of(*encodedRequest.toByteArray()),
              false,
              timer,
              { responseString: String ->
                try {
                  val responseToken = object : TypeToken<ResponseModel<PublicCall>>() {}.type
                  val responseAdapter = core.json.adapter<ResponseModel<PublicCall>>(responseToken)
                  val response = responseAdapter.fromJson(responseString)
                  response?.error?.let { Logger.log(it) }
                } catch (e: Exception) {
                  Logger.log("$TAG:decode", e, true)
                }
              }
          )
          // The entry is stored on every path. When the connection is neither SYNCED nor
          // CONNECTED, it stays queued with sent left false.
          requests[req.id] = webSocketRequest
          if (currentState != NetworkController.ConnectionState.SYNCED && currentState != NetworkController.ConnectionState.CONNECTED) {
            requests[req.id] = webSocketRequest
          } else {
            socket.sendRequest(webSocketRequest.byteString)
            // Marks the bytes as already written to the socket.
            webSocketRequest.sent = true
            requests[req.id] = webSocketRequest
            Logger.log(TAG, "sendRequest: $encodedRequest", false, Logger.LogType.Debug)
          }
        } catch (e: Exception) {
          // Encoding or send failures are logged with the method name and reported as
          // requestEncodeError.
          Logger.log(TAG, e.message ?: e.toString(), req.method, true)
          val errorResponse = ResponseModel(
              req.method,
              req.id,
              req.version,
              null,
              EndpointError.requestEncodeError
          )
          errorResponse.error?.let { Logger.log(it) }
        }
      }
    }
  }
}
