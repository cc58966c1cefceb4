/*
 * Captures RequestModel<RemoveVoiceMail.Params> as a Gson TypeToken, so the parameterized type
 * survives erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.methods.RequestModel

internal class RemoveVoiceMailParamsTypeToken : TypeToken<RequestModel<RemoveVoiceMail.Params>>()
