package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.methods.ResponseModel

/** Type token for the response used by the serializer. */
internal class SmsResponseType2 : TypeToken<ResponseModel<ProfilePlanServiceSMS.Response>>()
