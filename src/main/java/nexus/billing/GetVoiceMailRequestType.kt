/*
 * Keeps the generic request-model type for voicemail parameters available at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.core.methods.RequestModel

class GetVoiceMailRequestType : TypeToken<RequestModel<GetVoiceMail.Params>>()
