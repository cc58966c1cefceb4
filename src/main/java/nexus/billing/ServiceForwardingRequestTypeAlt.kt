/*
 * Captures the same RequestModel<ProfilePlanServiceForwarding.Params> type as
 * ServiceForwardingRequestType, as a separate TypeToken subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.methods.RequestModel

class ServiceForwardingRequestTypeAlt: TypeToken<RequestModel<ProfilePlanServiceForwarding.Params>>()
