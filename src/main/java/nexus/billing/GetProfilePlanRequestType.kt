/*
 * Keeps the generic request-model type for profile-plan parameters available at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.GetProfilePlan
import nexus.core.methods.RequestModel

internal class GetProfilePlanRequestType : TypeToken<RequestModel<GetProfilePlan.Params>>()
