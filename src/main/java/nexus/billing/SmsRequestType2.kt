package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.methods.RequestModel

/** Type token for the request wrapper. */
internal class SmsRequestType2 : TypeToken<RequestModel<ProfilePlanServiceSMS.Params>>()
