/*
 * Exposes the AccountController held in NCPCore storage as an extension property and two call
 * forms.
 */
@file:JvmName("AccountControllerKt")

package nexus.core.controllers

import nexus.core.NCPCore
import nexus.core.util.Storage

/**
 * Missing or non-Storage.Value entries throw; a mistyped inner value fails the hard cast.
 */
val NCPCore.account: AccountController
    get() = (storage.storage["AccountController"] as? Storage.Value<*>)?.let { it.value as AccountController }
            ?: throw Exception("AccountController not inited")

// The call forms the callers use for the property above.
@JvmName("accountOf") fun getAccount(application: NCPCore): AccountController = application.account
@JvmName("accountOfCore") fun NCPCore.getAccount(): AccountController = account
