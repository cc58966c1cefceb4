/*
 * Captures RequestModel<SystemGetInfo.Params> as a runtime Type, keeping its erased generic
 * argument.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.system.SystemGetInfo

internal class GetSystemInfoRequestType : TypeToken<RequestModel<SystemGetInfo.Params>>()
