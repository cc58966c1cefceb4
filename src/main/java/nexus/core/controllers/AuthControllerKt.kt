@file:JvmName("AuthControllerKt")

package nexus.core.controllers

import nexus.core.NCPCore

/**
 * Throws rather than returning null when no AuthController is registered in core storage.
 */
val NCPCore.auth: AuthController
    get() = storage.get<AuthController>("AuthController") ?: throw Exception("AuthController not inited")

// The call forms the callers use for the property above.
@JvmName("authOf") fun getAuth(application: NCPCore): AuthController = application.auth
@JvmName("authOfCore") fun NCPCore.getAuth(): AuthController = auth
