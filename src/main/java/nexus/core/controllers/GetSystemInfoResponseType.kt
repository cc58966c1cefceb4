/*
 * Captures ResponseModel<SystemGetInfo.Response> as a runtime Type; the system-info callback and
 * decode handler hand it to Moshi.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SystemGetInfo

internal class GetSystemInfoResponseType : TypeToken<ResponseModel<SystemGetInfo.Response>>()
