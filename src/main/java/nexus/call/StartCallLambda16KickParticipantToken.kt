package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.KickParticipant
import nexus.core.methods.RequestModel

/**
 * Subclassing keeps RequestModel's generic parameter available at runtime despite erasure.
 */
internal class StartCallLambda16KickParticipantToken: TypeToken<RequestModel<KickParticipant.Params>>()
