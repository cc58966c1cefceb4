/*
 * This is the same response type as ProfilePlanActivateResponseType, and
 * ProfilePlanActivateResponseHandler decodes with this token.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.methods.ResponseModel

internal class ProfilePlanActivateResponseTypeAlt : TypeToken<ResponseModel<ProfilePlanActivate.Response>>()
