/*
 * Runs when a channel update request gets no reply in time and fails it with requestTimeOutError.
 * It builds that error model from the request's method, id and version. It then takes the same
 * result and error paths as RequestDecodeCallback: lastSeen, when given, is stored through
 * ChannelUpdateDatabaseAction, and the emitter is failed. Afterwards it cancels its Timer and
 * drops the request from networkController.requests.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

/**
 * Класс используемый для отслеживания таймаута запроса
 */
internal class RequestTimeoutTask(private val request: EndpointRequestType<*, *>,
                                  private val timer: Timer,
                                  private val networkController: NetworkController,
                                  private val controller: ChannelController,
                                  private val emitter: ObservableEmitter<ChannelUpdate.Response>,
                                  private val channelId: String,
                                  private val deliveryOption: Int?,
                                  private val snoozeTtl: Double?,
                                  private val lastDelivered: String?,
                                  private val lastSeen: String?,
                                  private val title: String?,
                                  private val description: String?,
                                  private val icon: String?,
                                  private val visibility: String?,
                                  private val isActive: Boolean?,
                                  private val pinnedId: String?,
                                  private val unPinnedId: String?,
                                  private val rolesAdd: Array<PublicChannel.Role>?,
                                  private val rolesRemove: Array<String>?,
                                  private val rolesUpdate: Array<PublicChannel.Role>?,
                                  private val recipientsAdd: Array<PublicChannel.Recipients>?,
                                  private val recipientsRemove: Array<String>?,
                                  private val recipientsChangeRole: Array<PublicChannel.Recipients>?,
                                  private val recipientsBlacklisted: Array<String>?,
                                  private val recipientsWhitelisted: Array<String>?,
                                  private val url: String?,
                                  private val addToBlacklist: Boolean?
) : TimerTask() {
    // Executed on the Timer's own thread when the task's scheduled time comes, so the emitter and
    // the database are reached from that thread.
    override fun run() {
        /** Ответ с ошибкой */
        val response = ResponseModel<ChannelUpdate.Response>(request.method, request.id, request.version,
            error = EndpointError.requestTimeOutError
        )

        // Same result handling as in RequestDecodeCallback, applied to the timeout model.
        response.result?.also {
            try {
                controller.core.database.run(
                    ChannelUpdateInvoker(
                        channelId,
                        emitter,
                        it,
                        deliveryOption,
                        snoozeTtl,
                        lastDelivered,
                        lastSeen,
                        title,
                        description,
                        icon,
                        visibility,
                        isActive,
                        pinnedId,
                        unPinnedId,
                        rolesAdd,
                        rolesRemove,
                        rolesUpdate,
                        recipientsAdd,
                        recipientsRemove,
                        recipientsChangeRole,
                        recipientsBlacklisted,
                        recipientsWhitelisted,
                        url,
                        controller,
                        addToBlacklist,
                    )
                )
            } catch (e: Exception) {
                // Errors from the invoker go to the subscriber and are not rethrown, so the
                // cleanup at the end still runs.
                emitter.onError(e)
                Logger.log("requestChannelUpdate", e)
            }
        }

        response.error?.also { error ->
            if (lastSeen != null) {
                // This call is not wrapped in try. If it throws, the exception leaves run, the
                // timer cancel and request removal below are skipped, and under java.util.Timer
                // rules the timer thread ends.
                controller.core.database.run(
                    ChannelUpdateDatabaseAction(
                        channelId,
                        lastSeen,
                        controller
                    )
                )
            }
            Logger.log(error)
            // tryOnError just returns false when the subscriber is already disposed.
            emitter.tryOnError(error)
        }
        // Cancelling the whole Timer also drops any other tasks still scheduled on it; the current
        // run finishes normally.
        timer.cancel()
        // Removes the entry keyed by this request's id, so later lookups of that id in requests
        // find nothing.
        networkController.requests.remove(request.id)
        // Logged after cleanup, with the request's method for tracing.
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
