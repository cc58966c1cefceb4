/*
 * Type token holding RequestModel<JoinConference.Params> so its generic arguments survive erasure
 * at runtime.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.JoinConference
import nexus.core.methods.RequestModel

class JoinConferenceRequestType : TypeToken<RequestModel<JoinConference.Params>>()
