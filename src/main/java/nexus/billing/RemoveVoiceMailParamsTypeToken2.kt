/*
 * Declares the same RequestModel<RemoveVoiceMail.Params> Gson TypeToken as
 * RemoveVoiceMailParamsTypeToken, but as a separate class.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.methods.RequestModel

internal class RemoveVoiceMailParamsTypeToken2 : TypeToken<RequestModel<RemoveVoiceMail.Params>>()
