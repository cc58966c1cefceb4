/*
 * Fetches the ChatKit from core storage, throwing if it is absent, and defines chat field keys.
 */
package nexus.chat

import nexus.core.NCPCore
import nexus.core.util.FieldKey

fun NCPCore.getChatKit() = storage.get<ChatKit>("ChatKit")
    ?: throw Exception("ChatKit not initiated")

/**
 * Renamed for the JVM because the extension above also compiles to a static getChatKit(NCPCore).
 */
@JvmName("chatKitOf")
fun getChatKit(core: NCPCore) = core.getChatKit()

val NCPCore.chatKit: ChatKit
    @JvmName("chatKitProperty") get() = getChatKit()

internal val FieldKey.Companion.lastNotifyMessageTs: FieldKey
    get() = FieldKey("lastNotifyMessageTs")

internal val FieldKey.Companion.lastPushedMessageTs: FieldKey
    get() = FieldKey("lastPushedMessageTs")

internal val FieldKey.Companion.channelsSynced: FieldKey
    get() = FieldKey("channelsSynced")
