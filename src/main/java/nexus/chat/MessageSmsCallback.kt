/*
 * Serves as the OkHttp callback for a message-to-SMS request, with results delivered through an
 * RxJava `ObservableEmitter`. Network failures, non-success statuses, empty bodies, null decodes
 * and decode exceptions are each turned into a `requestNetworkError` response model. A decoded
 * result is handed to `SmsConversionAction` on the message database, which updates the local
 * message and then emits the response and completes. Any error in the model goes to
 * `emitter.onError`. The channel, message, SMS id, phone numbers and part count are held only so
 * they can be passed on unchanged to that action.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.MessageToSms
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Every constructor value apart from `networkController` and `request` is forwarded as is to
 * `SmsConversionAction`.
 */
class MessageSmsCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>,
                         private val messageController: MessageController, private val channelId: String, private val messageId: Long,
                         private val emitter: ObservableEmitter<MessageToSms.Response>, private val smsId: String,
                         private val fromPhoneNumber: String, private val toPhoneNumber: String, private val parts: Int?): Callback
{
    // Called by OkHttp when the call fails at the I/O level, before any HTTP response exists.
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response = ResponseModel<MessageToSms.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
        // For a model holding a result, this runs the same conversion as a successful response,
        // keeping every path on a single result-or-error shape.
        response.result?.also { resp -> messageController.core.database.run(
            SmsConversionAction(channelId = channelId, messageId = messageId, emitter = emitter, resp = resp,
                smsId =  smsId, fromPhoneNumber = fromPhoneNumber, toPhoneNumber = toPhoneNumber, parts = parts, messageController = messageController)) }
        // The error is logged and ends the observable; no `onNext` is emitted on this path.
        response.error?.also { error ->
            Logger.log(error)
            emitter.onError(error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is stored here for both logging and decoding; it
        // is null when the response has no body.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // A status outside 200..299 or a missing body skips decoding and goes straight to the
        // network-error branch.
        if (response.isSuccessful && (responseBody != null)) {
            try {
                val type = MessageToSmsResponseTypeToken().type
                val adapter = networkController.core.json.adapter<ResponseModel<MessageToSms.Response>?>(type)
                val decoded = adapter.fromJson(responseBody)
                // The adapter can yield null, for example for a JSON `null` body; that case is
                // reported as a network error rather than a decode error.
                if (decoded != null) {
                    // The database action updates the local message if it exists, then calls
                    // `onNext` and `onComplete` on the emitter, so completion comes from inside
                    // that action.
                    decoded.result?.also { resp -> messageController.core.database.run(
                        SmsConversionAction(channelId = channelId, messageId = messageId, emitter = emitter, resp = resp,
                            smsId =  smsId, fromPhoneNumber = fromPhoneNumber, toPhoneNumber = toPhoneNumber, parts = parts, messageController = messageController)) }
                    // A server-reported error is passed to the emitter as is.
                    decoded.error?.also { error ->
                        Logger.log(error)
                        emitter.onError(error)
                    }
                } else {
                    val response = ResponseModel<MessageToSms.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
                    response.result?.also { resp -> messageController.core.database.run(
                        SmsConversionAction(channelId = channelId, messageId = messageId, emitter = emitter, resp = resp,
                            smsId =  smsId, fromPhoneNumber = fromPhoneNumber, toPhoneNumber = toPhoneNumber, parts = parts, messageController = messageController)) }
                    response.error?.also { error ->
                        Logger.log(error)
                        emitter.onError(error)
                    }
                }
            } catch (ex: Exception) {
                // Decode exceptions are logged under a separate `:decode` tag but reported to the
                // caller as a network error.
                Logger.log("${networkController.TAG}:decode", ex, true)
                val response = ResponseModel<MessageToSms.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
                response.result?.also { resp -> messageController.core.database.run(
                    SmsConversionAction(channelId = channelId, messageId = messageId, emitter = emitter, resp = resp,
                        smsId =  smsId, fromPhoneNumber = fromPhoneNumber, toPhoneNumber = toPhoneNumber, parts = parts, messageController = messageController)) }
                response.error?.also { error ->
                    Logger.log(error)
                    emitter.onError(error)
                }
            }
        } else {
            // This covers non-success statuses and null bodies; the status code itself is not
            // passed to the emitter.
            val response = ResponseModel<MessageToSms.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
            response.result?.also { resp -> messageController.core.database.run(
                SmsConversionAction(channelId = channelId, messageId = messageId, emitter = emitter, resp = resp,
                    smsId =  smsId, fromPhoneNumber = fromPhoneNumber, toPhoneNumber = toPhoneNumber, parts = parts, messageController = messageController)) }
            response.error?.also { error ->
                Logger.log(error)
                emitter.onError(error)
            }
        }
    }
}
