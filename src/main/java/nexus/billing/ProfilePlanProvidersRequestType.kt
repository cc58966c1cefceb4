/*
 * Captures RequestModel<GetProfilePlanProviders.Params> as a runtime Type, keeping its generic
 * argument for JSON adapters.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.core.methods.RequestModel

class ProfilePlanProvidersRequestType : TypeToken<RequestModel<GetProfilePlanProviders.Params>>()
