package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.methods.ResponseModel

/** Type token for the response wrapper. */
internal class SmsResponseType : TypeToken<ResponseModel<ProfilePlanServiceSMS.Response>>()
