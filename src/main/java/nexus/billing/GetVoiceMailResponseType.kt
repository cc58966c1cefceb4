package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.core.methods.ResponseModel

/**
 * Subclassing TypeToken keeps the generic argument available at runtime through `type`, for the
 * JSON adapter.
 */
class GetVoiceMailResponseType : TypeToken<ResponseModel<GetVoiceMail.Response>>()
