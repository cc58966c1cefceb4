/*
 * Captures ResponseModel<GetAllPlans.Response> as a runtime Type, which AllPlansCallback uses for
 * its adapter lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.methods.ResponseModel

class AllPlansResponseToken : TypeToken<ResponseModel<GetAllPlans.Response>>()
