/*
 * Wraps one batch save of public channels as a database function, returning the saved channel
 * objects from the controller.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.ChannelObject
import nexus.core.methods.publicmethods.PublicChannel

/** Update Receiver DB Transaction */
internal class ChannelUpdateSaver(
	private val controller: ChannelController,
	private val channels: Array<PublicChannel>
) : (SQLiteDatabase) -> List<ChannelObject> {
	/**
	 * Passes false then true as the two flags.
	 */
	override fun invoke(database: SQLiteDatabase): List<ChannelObject> =
		controller.saveChannels(database, channels, false, true)
}
