/*
 * Subclassing TypeToken preserves ResponseModel<GetProfilePlanProviders.Response?> as a runtime
 * Type, which the providers callback uses to build its adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.core.methods.ResponseModel

class ProfilePlanProvidersResponseType : TypeToken<ResponseModel<GetProfilePlanProviders.Response?>>()
