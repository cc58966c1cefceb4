package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.methods.RequestModel

/**
 * Same generic type as SetVoiceMailRequestToken, as a separate class.
 */
class SetVoiceMailRequestToken2 : TypeToken<RequestModel<ProfilePlanServiceVoiceMailSet.Params>>()
