package nexus.chat

import nexus.chat.models.ChannelObject
import android.util.Log

import com.bloomberg.selekt.android.SQLiteDatabase

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.CreateChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

/**
 * If the response is not received within the timeout period, the timeout task will be executed,
 * the timeout error is logged and the continuation is resumed with null.
 *
 * @property request The request that was sent to the server
 * @property timer The timer that will be used to cancel the timeout task.
 * @property network The network controller.
 * @property continuation The continuation object that will be used to resume the coroutine.
 * @property channelController The channel controller object that will be used to save the channel to
 * the database.
 * @property database The database used for local storage.
 */
public class CreateDMTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val continuation: CancellableContinuation<ChannelObject?>,
    private val channelController: ChannelController,
    private val database: SQLiteDatabase,
) : TimerTask() {
    /**
     * Called when the timeout is reached.
     */
    public override fun run() {
        // When no reply arrives in time, a reply with only the timeout error set is built locally.
        val response = ResponseModel<CreateChannel.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError,
        )

        response.result?.let { result ->
            channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true).firstOrNull()
                .let { channel ->
                    continuation.resume(channel)
                }
        }

        response.error?.let { error ->
            Logger.log(error)
            // The caller sees a timeout as a null channel.
            continuation.resume(null)
        }

        // Cancelling the timer discards any tasks still scheduled on it.
        timer.cancel()
        // The pending entry is dropped by request id after the continuation has been resumed.
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
