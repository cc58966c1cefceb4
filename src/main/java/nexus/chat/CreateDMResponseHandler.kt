package nexus.chat

import nexus.chat.models.ChannelObject
import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.CreateChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * The callback that is called when a response is received from the server.
 *
 * @property request The request that was made to the server.
 * @property network The reference to the [NetworkController].
 * @property continuation The [CancellableContinuation] that will be resumed once a channel is returned.
 * @property channelController the reference to the [ChannelController]
 * @property database the database used for local storage.
 */
public class CreateDMResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val network: NetworkController,
    private val continuation: CancellableContinuation<ChannelObject?>,
    private val channelController: ChannelController,
    private val database: SQLiteDatabase,
) : (String?) -> Unit {
    /**
     * Decodes the response data into a [ResponseModel] object.
     *
     * @param responseData The response data that was received from the server.
     */
    public override fun invoke(responseData: String?) {
        try {
            // This fallback carries a decode error. It is used when there is no data or when
            // decoding yields null.
            val responseModel = ResponseModel<CreateChannel.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError,
            )

            if (responseData != null) {
                val resType = CreateDMResponseType().type
                val jsonAdapter = network.core.json.adapter<ResponseModel<CreateChannel.Response>>(resType)
                // A null decode result falls back to the decode error model built above.
                val resModel = jsonAdapter.fromJson(responseData) ?: responseModel

                // The first channel returned by saveChannels, or null, resumes the caller.
                resModel.result?.let { result ->
                    channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true).firstOrNull()
                        .let { channel ->
                            continuation.resume(channel)
                        }
                }

                resModel.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            } else {
                // Missing response data is handled like undecodable data: the caller resumes with
                // null.
                responseModel.result?.let { result ->
                    channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true).firstOrNull()
                        .let { channel ->
                            continuation.resume(channel)
                        }
                }

                responseModel.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            }
        } catch (ex: Exception) {
            // The final argument is false only when this request's own method is
            // PostEndpointErrors.method. Otherwise it is true.
            Logger.log(
                network.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method,
            )

            // Failures in decoding or saving end as a decode error, so the coroutine is still
            // resumed.
            val responseModel = ResponseModel<CreateChannel.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError,
            )

            responseModel.result?.let { result ->
                channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true).firstOrNull()
                    .let { channel ->
                        continuation.resume(channel)
                    }
            }

            responseModel.error?.let { error ->
                Logger.log(error)
                continuation.resume(null)
            }
        }
    }
}
