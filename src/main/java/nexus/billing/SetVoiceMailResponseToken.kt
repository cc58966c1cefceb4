package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.methods.ResponseModel

/**
 * The subclass keeps the full generic response type at runtime; SetVoiceMailCallback parses with
 * it.
 */
class SetVoiceMailResponseToken : TypeToken<ResponseModel<ProfilePlanServiceVoiceMailSet.Response>>()
