/*
 * Gives the same RequestModel<GetProfilePlanProviders.Params> runtime Type as
 * ProfilePlanProvidersRequestType, under a separate class.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.core.methods.RequestModel

class ProfilePlanProvidersRequestTypeAlt : TypeToken<RequestModel<GetProfilePlanProviders.Params>>()
