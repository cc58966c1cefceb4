/*
 * Captures ResponseModel of ProfilePlanServiceAdd.Response as a runtime generic Type for
 * PlanServiceAddCallback's JSON adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceAdd
import nexus.core.methods.ResponseModel

internal class PlanServiceAddCallbackTypeToken : TypeToken<ResponseModel<ProfilePlanServiceAdd.Response>>()
