/*
 * Finds the CallKit instance in core storage and defines the preference keys that the call
 * settings use.
 */
package nexus.call

import nexus.core.NCPCore
import nexus.core.util.FieldKey
import nexus.core.util.Storage

/**
 * Throws when nothing is stored under "CallKit" or the entry is not a Storage.Value. A Value that
 * holds something other than a CallKit fails at the cast instead.
 */
val NCPCore.callKit: CallKit
    get() = storage.storage["CallKit"]?.let { if (it is Storage.Value<*>) it.value as CallKit else null }
        ?: throw Exception("CallKit not inited")

// The call forms the callers use for callKit.
@JvmName("callKitOf") fun getCallKit(core: NCPCore): CallKit = core.callKit
@JvmName("callKitOfCore") fun NCPCore.getCallKit(): CallKit = callKit

fun FieldKey.Companion.getCallTime() = FieldKey("callTime")

fun FieldKey.Companion.getCallVibrate() = FieldKey("callVibrate")

fun FieldKey.Companion.getCallRingtoneUri() = FieldKey("callRingtoneUri")

fun FieldKey.Companion.getSelectedCountryCode() = FieldKey("selectedCountryCode")

fun FieldKey.Companion.getLastDialedNumber() = FieldKey("lastDialedNumber")
