package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.core.methods.RequestModel

/**
 * Captures RequestModel<ProfilePlanServiceActivate.Params> as a full generic Type for the JSON
 * layer.
 */
internal class ServiceActivateRequestType : TypeToken<RequestModel<ProfilePlanServiceActivate.Params>>()
