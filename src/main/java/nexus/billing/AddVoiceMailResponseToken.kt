/*
 * Captures ResponseModel<AddVoiceMail.Response> as a runtime Type for the voice-mail callback's
 * and handler's adapter lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.methods.ResponseModel

class AddVoiceMailResponseToken : TypeToken<ResponseModel<AddVoiceMail.Response>>()
