/*
 * Captures the full generic ResponseModel<SystemGetInfo.Response?> type at runtime so JSON
 * adapters can decode it despite erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SystemGetInfo

internal class SystemControllerGetSystemInfoResponseType : TypeToken<ResponseModel<SystemGetInfo.Response?>?>()
