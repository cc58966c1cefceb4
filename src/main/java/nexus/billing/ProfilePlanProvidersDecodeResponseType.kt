/*
 * Captures ResponseModel<GetProfilePlanProviders.Response?> as a runtime generic Type, the same
 * type argument as ProfilePlanProvidersResponseType.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.core.methods.ResponseModel

class ProfilePlanProvidersDecodeResponseType : TypeToken<ResponseModel<GetProfilePlanProviders.Response?>>()
