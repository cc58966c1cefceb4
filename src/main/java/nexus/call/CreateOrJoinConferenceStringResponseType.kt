/*
 * Captures ResponseModel<PublicCall> as a runtime Type for CreateOrJoinConferenceStringHandler's
 * decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class CreateOrJoinConferenceStringResponseType: TypeToken<ResponseModel<PublicCall>>()
