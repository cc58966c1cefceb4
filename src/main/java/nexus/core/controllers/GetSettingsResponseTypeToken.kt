/*
 * Captures ResponseModel<GetSettings.Response> as a runtime type; GetSettingsCallback decodes
 * replies with it.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetSettings

class GetSettingsResponseTypeToken : TypeToken<ResponseModel<GetSettings.Response>>()
