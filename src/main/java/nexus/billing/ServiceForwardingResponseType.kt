/*
 * Captures ResponseModel<ProfilePlanServiceForwarding.Response> as a runtime Type;
 * ServiceForwardingCallback uses it to obtain its JSON adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.methods.ResponseModel

class ServiceForwardingResponseType: TypeToken<ResponseModel<ProfilePlanServiceForwarding.Response>>()
