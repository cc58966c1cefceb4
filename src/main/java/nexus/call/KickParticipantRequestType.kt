/*
 * Captures RequestModel<KickParticipant.Params> as a runtime generic Type that survives erasure.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.KickParticipant
import nexus.core.methods.RequestModel

class KickParticipantRequestType : TypeToken<RequestModel<KickParticipant.Params>>(){}
