/*
 * Captures the generic media-negotiate notification type, with MediaNegotiateNotify params, for
 * JSON decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.MediaNegotiateNotify
import nexus.core.methods.EndpointNotification

internal class MediaNegotiateNotificationType:TypeToken<EndpointNotification<MediaNegotiateNotify.Params>>()
