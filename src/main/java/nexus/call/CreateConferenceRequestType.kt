/*
 * Subclassing TypeToken keeps RequestModel<CreateConference.Params> available at runtime through
 * its type.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.CreateConference
import nexus.core.methods.RequestModel

class CreateConferenceRequestType : TypeToken<RequestModel<CreateConference.Params>>()
