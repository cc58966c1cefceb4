/*
 * Supplies the response type that GetProfilePlanCallback passes to the JSON adapter when decoding
 * bodies.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.GetProfilePlan
import nexus.core.methods.ResponseModel

internal class GetProfilePlanResponseType : TypeToken<ResponseModel<GetProfilePlan.Response>>()
