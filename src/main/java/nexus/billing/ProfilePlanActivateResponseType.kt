/*
 * Captures ResponseModel<ProfilePlanActivate.Response> as a full generic type, and
 * ProfilePlanActivateCallback passes it to the JSON adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.methods.ResponseModel

internal class ProfilePlanActivateResponseType : TypeToken<ResponseModel<ProfilePlanActivate.Response>>()
