/*
 * Captures ResponseModel of ProfilePlanServiceAdd.Response as a runtime generic Type for
 * PlanServiceAddResponseHandler's decoding.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceAdd
import nexus.core.methods.ResponseModel

internal class PlanServiceAddHandlerTypeToken : TypeToken<ResponseModel<ProfilePlanServiceAdd.Response>>()
