/*
 * Captures the same RequestModel<ProfilePlanActivate.Params> type as
 * ProfilePlanActivateRequestType, but in a separate TypeToken subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.methods.RequestModel

internal class ProfilePlanActivateRequestTypeAlt : TypeToken<RequestModel<ProfilePlanActivate.Params>>()
