/*
 * Holds the same RequestModel of ProfilePlanServiceRemove.Params type as
 * PlanServiceRemoveRequestTypeToken, in a separate TypeToken subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.core.methods.RequestModel

internal class PlanServiceRemoveRequestTypeTokenSecond : TypeToken<RequestModel<ProfilePlanServiceRemove.Params>>()
