/*
 * Holds EndpointNotification<CandidateUpdateNotify.Params> as a runtime Type, which plain class
 * literals cannot express.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.CandidateUpdateNotify
import nexus.core.methods.EndpointNotification

class CandidateUpdateNotifyType: TypeToken<EndpointNotification<CandidateUpdateNotify.Params>>()
