package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.methods.RequestModel

/**
 * The subclass keeps the generic type at runtime for set-voicemail request models.
 */
class SetVoiceMailRequestToken : TypeToken<RequestModel<ProfilePlanServiceVoiceMailSet.Params>>()
