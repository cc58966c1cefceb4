/*
 * Captures the full generic RequestModel<SystemGetInfo.Params?> type at runtime so JSON adapters
 * can serialize it despite erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.system.SystemGetInfo

internal class SystemControllerGetSystemInfoRequestType : TypeToken<RequestModel<SystemGetInfo.Params?>?>()
