/*
 * Holds the same RequestModel<GetSettings.Params> runtime type as GetSettingsRequestTypeToken
 * does.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetSettings

class GetSettingsSocketRequestTypeToken : TypeToken<RequestModel<GetSettings.Params>>()
