package nexus.chat

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.launch
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.util.Logger

class ChannelController(val core: Core) : AnyController() {

    /**
     * Emits the join response once, then completes. Work runs on the io scheduler and results
     * arrive on the main thread.
     */
    fun requestJoinChannel(channelId: String): Observable<
            JoinRecipientToChannel.Response
            > {
        return Observable.create<
                JoinRecipientToChannel.Response
                > { emitter: ObservableEmitter<
                JoinRecipientToChannel.Response
                > ->
            val req = JoinRecipientToChannel(
                params = JoinRecipientToChannel.Params(
                    channelId = channelId
                )
            )

            core.network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { response ->
                response.result?.let { resp ->
                    core.database.run { responseDatabase ->
                        val channelObject = responseDatabase.queryOneById<
                                ChannelObject
                                >(channelId, ChannelObjectDB.object_table, ChannelObjectDB.id)

                        // A channel not stored locally, or one without id lists, is left
                        // untouched, but the response is still emitted.
                        if (channelObject != null &&
                            channelObject.membersIds != null &&
                            channelObject.messagesIds != null
                        ) {
                            // New members are appended only if absent, so existing order is kept
                            // and repeats are ignored.
                            resp.members.forEach { member ->
                                if (!channelObject.membersIds.contains(member)) {
                                    channelObject.membersIds.add(member)
                                }
                            }

                            resp.messages.forEach { message ->
                                if (!channelObject.messagesIds.any {
                                        it == message.id
                                    }) {
                                    channelObject.messagesIds.add(message.id)
                                }
                            }

                            // The encoded strings must match the lists before update, since both
                            // are written together.
                            channelObject.membersString = Encoder.encode(channelObject.membersIds)
                            channelObject.messagesString = Encoder.encode(channelObject.messagesIds)

                            responseDatabase.update(
                                table = ChannelObjectDB.object_table,
                                `object` = channelObject
                            )
                        }

                        core.generalState.chatState.preloadedChats.update { chat ->
                            chat.screenIdentifier != null &&
                            chat.screenIdentifier == channelId
                        }

                        // pendingMember survives only while a returned member has the same
                        // recipientId.
                        if (resp.members.none {
                                it.recipientId == core.generalState.chatState.pendingMember?.recipientId
                            }) {
                            core.generalState.chatState.pendingMember = null
                        }

                        // Emitted after the database write, so subscribers see the merged channel.
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                }

                response.error?.let { err ->
                    Logger.log(err)
                    // tryOnError drops the error instead of passing it to the global handler if
                    // the stream has already terminated or been disposed.
                    emitter.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun requestLeaveChannel(channelId: String): Observable<
            Boolean
            > {
        return Observable.create<
                Boolean
                > { emitter: ObservableEmitter<
                Boolean
                > ->

            val req = LeaveRecipientFromChannel(
                params = LeaveRecipientFromChannel.Params(
                    channelId = channelId
                )
            )

            core.network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { response ->
                var deleted = false

                // A result marks the leave as done, but a non-null error is checked afterwards and
                // overrides it.
                response.result?.let {
                    deleted = true
                }

                // Any error other than a timeout still counts as having left the channel
                response.error?.let {
                    deleted = it.id != EndpointError.requestTimeOutError.id
                }

                if (deleted) {
                    core.database.run { responseDatabase ->

                        responseDatabase.delete<
                                ChannelObject
                                >(
                            channelId, ChannelObjectDB.object_table,
                            ChannelObjectDB.id
                        )

                        core.generalState.chatState.preloadedChats.update { chat ->
                            chat.screenIdentifier != null &&
                                    chat.screenIdentifier == channelId
                        }

                        // Subscribers are notified before currentChannels drops the channel.
                        emitter.onNext(true)
                        emitter.onComplete()

                        getChatKit(core).state.currentChannels.update { currentChannels ->
                            currentChannels.removeIf {
                                it.id == channelId
                            }
                        }
                    }
                } else {
                    // Timeouts end here, and so does a response with neither result nor error, in
                    // which case the cause is null.
                    emitter.onError(Throwable(response.error))
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Removes channels locally without any network request. It returns at once while the work runs
     * on the chat kit scope. An empty list deletes nothing.
     */
    fun leaveChannels(localChannelIds: ArrayList<String>)
{
    getChatKit(core).scope.launch {
        core.database.run { responseDatabase ->

            localChannelIds.forEach { localChannelId ->
                responseDatabase.delete<
                        ChannelObject
                        >(
                    localChannelId, ChannelObjectDB.object_table,
                    ChannelObjectDB.id
                )

                core.generalState.chatState.preloadedChats.update { chat ->
                    chat.screenIdentifier != null &&
                            chat.screenIdentifier == localChannelId
                }
            }

            getChatKit(core).state.currentChannels.update { currentChannels ->
                currentChannels.removeIf { currentChannel ->
                    localChannelIds.any {
                        it == currentChannel.id
                    }
                }
            }
        }
    }
}
}
