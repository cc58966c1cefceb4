package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.methods.ResponseModel

/** Response wrapper type. */
internal class ForwardingResponseType : TypeToken<ResponseModel<ProfilePlanServiceForwarding.Response>>()
