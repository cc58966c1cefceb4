/*
 * Finds the kit that BillingKit's constructor stored under the "BillingKit" key, unwrapping the
 * Storage.Value, and throws when nothing is there; the two JvmName functions offer the same lookup
 * as plain calls.
 */
@file:JvmName("BillingKitKt")

package nexus.billing

import nexus.core.NCPCore
import nexus.core.util.Storage

val NCPCore.billingKit: BillingKit
    get() {
        val value = storage.storage["BillingKit"]
        val kit = if (value != null && value is Storage.Value<*>) {
            value.value as BillingKit
        } else {
            null
        }

        if (kit is BillingKit) {
            return kit
        } else {
            throw Exception("BillingKit not inited")
        }
    }

// The call forms the callers use for billingKit.
@JvmName("billingKitOf") fun getBillingKit(core: NCPCore): BillingKit = core.billingKit
@JvmName("billingKitOfCore") fun NCPCore.getBillingKit(): BillingKit = billingKit
