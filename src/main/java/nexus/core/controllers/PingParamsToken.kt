/*
 * Keeps RequestModel<SystemPing.Params> available at runtime through Gson's TypeToken.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.system.SystemPing

class PingParamsToken : TypeToken<RequestModel<SystemPing.Params>>() {}
