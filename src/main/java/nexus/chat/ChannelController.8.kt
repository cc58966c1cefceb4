package nexus.chat

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.launch
import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.kit.AnyController
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

class ChannelController: AnyController() {

	// -- Channel Update

	fun requestChannelUpdate(
		channelId: String,
		visibility: String? = null,
		isActive: Boolean? = null,
		deliveryOption: Int? = null,
		snoozeTtl: Double? = null,
		lastDelivered: String? = null,
		lastSeen: String? = null,
		pinnedId: String? = null,
		unPinnedId: String? = null,
		title: String?,
		icon: String? = null,
		description: String? = null,
		rolesAdd: Array<PublicChannel.Role>? = null,
		rolesRemove: Array<String>? = null,
		rolesUpdate: Array<PublicChannel.Role>? = null,
		recipientsAdd: Array<PublicChannel.Recipients>? = null,
		recipientsRemove: Array<String>? = null,
		addToBlacklist: Boolean? = null,
		recipientsChangeRole: Array<PublicChannel.Recipients>? = null,
		recipientsBlacklisted: Array<String>? = null,
		recipientsWhitelisted: Array<String>? = null,
		url: String? = null,
	): Observable<Unit> = Observable.create<Unit> { it ->
		val params = ChannelUpdate.Params(
			channelId, visibility, isActive, deliveryOption, snoozeTtl, lastDelivered, lastSeen,
			pinnedId, unPinnedId, title, icon, description, rolesAdd, rolesRemove,
			rolesUpdate, recipientsAdd, recipientsRemove, addToBlacklist, recipientsChangeRole,
			recipientsBlacklisted, recipientsWhitelisted, url
		)
		val req = ChannelUpdate(params)
		// This runs inside Observable.create, so every subscription sends a new update request.
		core.network.request<ChannelUpdate.Params, ChannelUpdate.Response>(
			method = req,
			completionHandler = { response ->
				val resp = response.result
				if (resp != null) {
					try {
						core.database.run {
							requestChannelUpdateDatabase(
								channelId, it, resp, deliveryOption, snoozeTtl,
								lastDelivered, lastSeen, title, description, icon,
								visibility, isActive, pinnedId, unPinnedId, rolesAdd,
								rolesRemove, rolesUpdate, recipientsAdd, recipientsRemove,
								recipientsChangeRole, recipientsBlacklisted,
								recipientsWhitelisted, url, this@ChannelController, addToBlacklist)
						}
					} catch (ex: Exception) {
						// A database failure after a successful response ends the stream with that
						// error, even though the server has already applied the change.
						it.onError(ex)
						Logger.log("requestChannelUpdate", ex)
					}
				}
				val err = response.error
				if (err != null) {
					// Even when the server rejects the update, the requested last-seen point is
					// still saved locally.
					if (lastSeen != null) {
						core.database.run {
							requestChannelUpdateSeen(channelId, lastSeen, this@ChannelController)
						}
					}
					Logger.log(err)
					// tryOnError rather than onError, because the catch above may already have
					// ended the stream. In that case the error is dropped instead of being routed
					// to the global RxJava error handler.
					it.tryOnError(err)
				}
			})
	}

	fun requestChannelUpdateDatabase(
		channelId: String,
		emitter: ObservableEmitter<Unit>,
		result: ChannelUpdate.Response,
		deliveryOption: Int? = null,
		snoozeTtl: Double? = null,
		lastDelivered: String? = null,
		lastSeen: String? = null,
		title: String? = null,
		description: String? = null,
		icon: String? = null,
		visibility: String? = null,
		isActive: Boolean? = null,
		pinnedId: String? = null,
		unPinnedId: String? = null,
		rolesAdd: Array<PublicChannel.Role>? = null,
		rolesRemove: Array<String>? = null,
		rolesUpdate: Array<PublicChannel.Role>? = null,
		recipientsAdd: Array<PublicChannel.Recipients>? = null,
		recipientsRemove: Array<String>? = null,
		recipientsChangeRole: Array<PublicChannel.Recipients>? = null,
		recipientsBlacklisted: Array<String>? = null,
		recipientsWhitelisted: Array<String>? = null,
		url: String? = null,
		controller: ChannelController,
		addToBlacklist: Boolean? = null,
	) {
		if (result.channel != null) {
			var channel = getPersistentChannel(result.channel.channelId)

			// An existing row keeps all its other fields, and only the timestamp and admin id are
			// replaced. The response ts wins over the channel's own timestamp. A new row starts
			// with every flag false and an empty admin id when none is returned.
			channel = channel?.copy(timestamp = result.ts ?: result.channel.timestamp, channelAdminId = result.adminId)
				?: PersistentChannel(
					visibility = result.channel.visibility,
					timestamp = result.ts ?: result.channel.timestamp,
					channelId = result.channel.channelId,
					isOwner = false,
					isAdmin = false,
					isDefaultChannel = false,
					isActive = false,
					isArchived = false,
					channelAdminId = result.adminId ?: "",
				)
			insertChannel(channel, controller)

			if (result.channel.recipients != null) {
				insertRecipients(result.channel.recipients, result.channel.channelId)
			}
			if (result.channel.channelMetaData != null) {
				insertChannelMetaData(PersistentChannelMetaData(
					channelId = result.channel.channelId,
					privateMetaData = result.channel.channelMetaData.privateMetaData,
					publicMetaData = result.channel.channelMetaData.publicMetaData
				), controller)
			}
			if (result.channel.roles != null) {
				insertRoles(result.channel.roles, result.channel.channelId)
			}
			if (result.channel.user != null) {
				insertUserMetadata(
					result.channel.channelId, PersistentUserMetaData(
						channelId = result.channel.channelId,
						role = result.channel.user.role,
						lastDeliveredTsIndex = result.channel.user.lastDeliveredTsIndex,
						lastSeenTsIndex = result.channel.user.lastSeenTsIndex
					))
			}
			// This emits only after every write above has finished.
			emitter.onNext(Unit)
		} else {
			// When the response has no channel, the requested changes are applied locally, but
			// only to a channel that is already stored.
			if (channelId != null) {
				val exists = channelExists(channelId)
				// A null result from channelExists counts as not existing.
				if (exists != null && exists) {
					updateChannelRequestChannel(
						channelId, deliveryOption, snoozeTtl, lastDelivered, lastSeen,
						title, description, icon, visibility, isActive, pinnedId, unPinnedId,
						rolesAdd, rolesRemove, rolesUpdate, recipientsAdd, recipientsRemove,
						recipientsChangeRole, recipientsBlacklisted, recipientsWhitelisted,
						url, controller, addToBlacklist
					)
				}
			}
		}
	}

	/**
	 * The last-seen point is stored first, then the messages up to it are updated.
	 */
	fun requestChannelUpdateSeen(channelId: String, lastSeen: String, controller: ChannelController) {
		updateLastSeen(channelId, lastSeen, controller)
		updateMessage(channelId, lastSeen, controller)
	}

	fun readAllMessages(channelId: String) {
		// Without a current account, nothing is marked as read.
		if (core.currentAccount != null) {
			core.chatKit.scope.launch {
				core.database.run {
					readAllMessagesDatabase(channelId, this@ChannelController)
				}
			}
		}
	}

	// -- Channel Pin

	fun requestPinChannel(localChannelId: String, isPinned: Boolean) {
		// This is fire-and-forget, so the caller gets no result or error.
		core.chatKit.scope.launch {
			core.database.run {
				requestPinChannelDatabase(localChannelId, isPinned, this@ChannelController)
			}
		}
	}

	/**
	 * The database work runs on the io scheduler, and results are delivered on the Android main
	 * thread.
	 */
	fun requestUnreadChannel(channelId: String) = Observable.create<Unit> {
		core.database.run {
			requestUnreadChannelDatabase(channelId, it, this@ChannelController)
		}
	}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

	fun saveChannelState(localChannelId: String, lastVisibleMessageId: Long?, draft: String?) {
		core.chatKit.scope.launch {
			saveChannelStateInner(draft, lastVisibleMessageId, this@ChannelController, localChannelId)
		}
	}

}
