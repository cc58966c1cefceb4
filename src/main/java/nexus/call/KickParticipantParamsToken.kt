/*
 * Subclassing TypeToken keeps the generic type RequestModel<KickParticipant.Params> available at
 * runtime for decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.KickParticipant
import nexus.core.methods.RequestModel

internal class KickParticipantParamsToken: TypeToken<RequestModel<KickParticipant.Params>>()
