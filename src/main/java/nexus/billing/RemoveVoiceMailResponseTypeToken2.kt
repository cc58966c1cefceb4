/*
 * Declares the same ResponseModel<RemoveVoiceMail.Response> Gson TypeToken, which
 * RemoveVoiceMailResponseHandler uses when decoding string replies.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.methods.ResponseModel

internal class RemoveVoiceMailResponseTypeToken2 : TypeToken<ResponseModel<RemoveVoiceMail.Response>>()
