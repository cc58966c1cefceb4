/*
 * A second token capturing the same generic RequestModel<CreateConference.Params> type.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.conference.CreateConference
import nexus.core.methods.RequestModel

class CreateConferenceRequestType2 : TypeToken<RequestModel<CreateConference.Params>>()
