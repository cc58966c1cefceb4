/*
 * Subclasses TypeToken to keep RequestModel<AddVoiceMail.Params> available as a runtime generic
 * Type.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.methods.RequestModel

class AddVoiceMailRequestToken : TypeToken<RequestModel<AddVoiceMail.Params>>()
