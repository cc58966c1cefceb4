/*
 * Captures RequestModel of ProfilePlanServiceRemove.Params as a runtime generic Type through Gson
 * TypeToken subclassing.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.core.methods.RequestModel

internal class PlanServiceRemoveRequestTypeToken : TypeToken<RequestModel<ProfilePlanServiceRemove.Params>>()
