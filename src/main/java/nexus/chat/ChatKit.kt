/*
 * Creates the chat kit, stores it under "ChatKit" in core storage and builds the channel and
 * message controllers, which are then fetched from storage by name on every access. Events reach
 * subscribers through Rx relays. Coroutine work runs on one dedicated thread. Switching account
 * applies the chat database migration and reloads strings.
 */
package nexus.chat

import android.util.Log
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext
import nexus.chat.extentions.Strings
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.migrations.ChatMigration
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.Kit
import nexus.core.kit.KitBuilder
import nexus.core.util.NotifyObject

class ChatKit(core: NCPCore) : Kit(core) {

    var delegate: ChatDelegate? = null
    val maxGroupParticipants = 100000

    val channelActionEvent = PublishRelay.create<ChannelActionNotify.Params>()
    /**
     * Unlike the other relays, this one replays the latest unread count to each new subscriber.
     */
    val unReadMessageEvent = BehaviorRelay.create<Int>()
    val channelUpdates = PublishRelay.create<NotifyObject<ChannelObject>>()
    val channelsRemoved = PublishRelay.create<Boolean>()
    val messageUpdates = PublishRelay.create<NotifyObject<MessageObject>>()
    val messagesCleared = PublishRelay.create<ChannelObject>()
    val channelSyncing = PublishRelay.create<Boolean>()

    /**
     * Backed by a single thread, so coroutines launched here run one at a time.
     */
    internal val scope = CoroutineScope(newSingleThreadContext("chat_kit"))

    /**
     * Looked up by key on every read, and throws if the controller has not been stored.
     */
    val channel: ChannelController
        get() = core.storage.get<ChannelController>("ChannelController")
            ?: throw Exception("ChannelController not initiated")

    val message: MessageController
        get() = core.storage.get<MessageController>("MessageController")
            ?: throw Exception("MessageController not initiated")

    companion object {

        @JvmStatic
        val chatKit: ChatKit
            get() = NCPCore.instance.getChatKit()

        val builder = object : KitBuilder() {
            override fun build(core: NCPCore): Kit {
                return ChatKit(core)
            }
        }
    }

    init {
        Log.d("ChatKit", "init")
        // Stored before the controllers are built, so lookups of "ChatKit" during their
        // construction find it.
        core.storage.set("ChatKit", this)

        // Controllers register themselves in the core storage
        ChannelController(core)
        MessageController(core)
    }

    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    override fun reSync() {

    }

    override fun switchAccount(account: Account?) {
        core.database.applyMigration(ChatMigration())
        Strings.loadStrings()
    }

    interface ChatDelegate {
        fun channelReadMessages(channelObject: ChannelObject)
        fun pushUnReadChannels(channels: HashMap<ChannelObject, ArrayList<MessageObject>>)
    }
}
