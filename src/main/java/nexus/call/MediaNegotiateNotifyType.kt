/*
 * Captures EndpointNotification<MediaNegotiateNotify.Params> as a runtime Type for the negotiation
 * handler's adapter.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.MediaNegotiateNotify
import nexus.core.methods.EndpointNotification

class MediaNegotiateNotifyType: TypeToken<EndpointNotification<MediaNegotiateNotify.Params>>()
