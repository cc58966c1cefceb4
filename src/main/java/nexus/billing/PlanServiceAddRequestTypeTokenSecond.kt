/*
 * Holds the same RequestModel of ProfilePlanServiceAdd.Params type as
 * PlanServiceAddRequestTypeToken, in a separate subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceAdd
import nexus.core.methods.RequestModel

internal class PlanServiceAddRequestTypeTokenSecond : TypeToken<RequestModel<ProfilePlanServiceAdd.Params>>()
