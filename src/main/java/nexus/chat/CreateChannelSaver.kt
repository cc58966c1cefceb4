/*
 * Saves a newly created channel and finishes the emitter with it.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.methods.publicmethods.PublicChannel

/** CreateChannel Transaction */
internal class CreateChannelSaver(
	private val controller: ChannelController,
	private val response: CreateChannel.Response,
	private val emitter: ObservableEmitter<ChannelObject>
) : (SQLiteDatabase) -> Unit {
	override fun invoke(database: SQLiteDatabase) {
		// The response is saved as a one-element PublicChannel array; only the first returned
		// object is emitted, and an empty list signals ChannelCreateError.
		controller.saveChannels(database, arrayOf<PublicChannel>(response), true, true).firstOrNull()?.let {
			emitter.onNext(it)
			emitter.onComplete()
		} ?: emitter.onError(ChannelController.ChannelControllerError.ChannelCreateError.error)
	}
}
