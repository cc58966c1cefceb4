package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.methods.ResponseModel

/**
 * Same response type as SetVoiceMailResponseToken; SetVoiceMailDecoder parses with it.
 */
class SetVoiceMailResponseToken2 : TypeToken<ResponseModel<ProfilePlanServiceVoiceMailSet.Response>>()
