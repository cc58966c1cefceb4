/*
 * Captures the same generic type as PingParamsToken, RequestModel<SystemPing.Params>, for use at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.system.SystemPing

class PingParamsToken2 : TypeToken<RequestModel<SystemPing.Params>>() {}
