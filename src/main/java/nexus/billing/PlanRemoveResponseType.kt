/*
 * Holds the full generic ResponseModel<ProfilePlanRemove.Response> type that the removal callback
 * and handler give Moshi.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRemove
import nexus.core.methods.ResponseModel

internal class PlanRemoveResponseType : TypeToken<ResponseModel<ProfilePlanRemove.Response>>()
