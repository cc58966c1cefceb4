@file:JvmName("SystemControllerKt")

package nexus.core.controllers

import nexus.core.NCPCore

// The controller instance is registered in the core storage under its class name
val NCPCore.system: SystemController
    get() = (storage.get<SystemController>("SystemController") ?: throw Exception("SystemController not inited"))
