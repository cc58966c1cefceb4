package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.core.methods.RequestModel

/**
 * Same generic type as ServiceActivateRequestType:
 * RequestModel<ProfilePlanServiceActivate.Params>.
 */
internal class ServiceActivateParamsType : TypeToken<RequestModel<ProfilePlanServiceActivate.Params>>()
