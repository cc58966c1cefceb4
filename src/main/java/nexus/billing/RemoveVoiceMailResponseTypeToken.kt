/*
 * Captures ResponseModel<RemoveVoiceMail.Response> as a Gson TypeToken;
 * RemoveVoiceMailResponseCallback uses its type when decoding HTTP bodies.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.methods.ResponseModel

internal class RemoveVoiceMailResponseTypeToken : TypeToken<ResponseModel<RemoveVoiceMail.Response>>()
