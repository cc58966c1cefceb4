/*
 * Captures RequestModel<ProfilePlanServiceForwarding.Params> as a runtime generic Type for JSON
 * adapter lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.methods.RequestModel

class ServiceForwardingRequestType: TypeToken<RequestModel<ProfilePlanServiceForwarding.Params>>()
