/*
 * Captures RequestModel<GetSettings.Params> as a runtime type, surviving erasure, for JSON
 * adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetSettings

class GetSettingsRequestTypeToken : TypeToken<RequestModel<GetSettings.Params>>()
