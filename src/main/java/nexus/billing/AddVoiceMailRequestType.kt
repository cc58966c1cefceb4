/*
 * Captures RequestModel<AddVoiceMail.Params> as a Gson type token so generic type arguments
 * survive erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.methods.RequestModel

@Suppress("ClassName")
class AddVoiceMailRequestType : TypeToken<RequestModel<AddVoiceMail.Params>>()
