/*
 * Captures RequestModel of ProfilePlanServiceAdd.Params as a runtime generic Type through Gson
 * TypeToken subclassing.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceAdd
import nexus.core.methods.RequestModel

internal class PlanServiceAddRequestTypeToken : TypeToken<RequestModel<ProfilePlanServiceAdd.Params>>()
