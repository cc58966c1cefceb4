@file:JvmName("SystemControllerKt")

package nexus.core.controllers

import nexus.core.NCPCore

// The controller instance is registered in the core storage under its class name
val NCPCore.system: SystemController
    get() = (storage.get<SystemController>("SystemController") ?: throw Exception("SystemController not inited"))

// The call forms the callers use for the property above.
@JvmName("systemOf") fun getSystem(application: NCPCore): SystemController = application.system
@JvmName("systemOfCore") fun NCPCore.getSystem(): SystemController = system
