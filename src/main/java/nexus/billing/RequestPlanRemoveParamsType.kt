/*
 * Type token that keeps RequestModel<ProfilePlanRemove.Params> available at runtime for
 * serialization.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRemove
import nexus.core.methods.RequestModel

internal class RequestPlanRemoveParamsType : TypeToken<RequestModel<ProfilePlanRemove.Params>>()
