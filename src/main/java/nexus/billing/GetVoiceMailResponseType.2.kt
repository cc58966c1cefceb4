package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.core.methods.ResponseModel

/**
 * Subclassing keeps the full generic type at runtime for the JSON adapter.
 */
class GetVoiceMailResponseType : TypeToken<ResponseModel<GetVoiceMail.Response>>()
