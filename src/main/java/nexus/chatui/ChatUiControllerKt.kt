/*
 * Adds chat keys to FieldKey's companion as extension properties, and each getter builds a fresh
 * FieldKey from a fixed name on every read. ChatConstants reads gifContent for the GIF filter.
 */
@file:JvmName("ChatUiControllerKt")

package nexus.chatui

import nexus.core.util.FieldKey

val FieldKey.Companion.msgTextSize: FieldKey
    get() = FieldKey("msgTextSize")

val FieldKey.Companion.chatBackground: FieldKey
    get() = FieldKey("chatBackground")

val FieldKey.Companion.chatBackgroundColor: FieldKey
    get() = FieldKey("chatBackgroundColor")

val FieldKey.Companion.sendSmsAllowed: FieldKey
    get() = FieldKey("sendSmsAllowed")

val FieldKey.Companion.gifAutoPlay: FieldKey
    get() = FieldKey("gifAutoPlay")

val FieldKey.Companion.gifContent: FieldKey
    get() = FieldKey("gifContent")

val FieldKey.Companion.lastContactsVersion: FieldKey
    get() = FieldKey("lastContactsVersion")
