/*
 * Captures ResponseModel of ProfilePlanServiceRemove.Response as a runtime generic Type for
 * PlanServiceRemoveResponseHandler's decoding.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.core.methods.ResponseModel

internal class PlanServiceRemoveHandlerTypeToken : TypeToken<ResponseModel<ProfilePlanServiceRemove.Response>>()
