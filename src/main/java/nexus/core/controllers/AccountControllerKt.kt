@file:JvmName("AccountControllerKt")

package nexus.core.controllers

import nexus.core.NCPCore
import nexus.core.util.Storage

/**
 * Missing or non-Value entries throw; a wrongly typed value fails the cast.
 */
val NCPCore.account: AccountController
    get() = (storage.storage["AccountController"] as? Storage.Value)?.let { it.value as AccountController }
            ?: throw Exception("AccountController not inited")
