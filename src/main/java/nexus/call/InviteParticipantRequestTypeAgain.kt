/*
 * Yields the same runtime Type, RequestModel<InviteParticipant.Params>, that
 * InviteParticipantRequestType yields.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.InviteParticipant
import nexus.core.methods.RequestModel

class InviteParticipantRequestTypeAgain : TypeToken<RequestModel<InviteParticipant.Params>>(){}
