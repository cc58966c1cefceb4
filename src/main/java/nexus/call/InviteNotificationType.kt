/*
 * Captures the generic invite notification type carrying a PublicCall for JSON decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicCall

internal class InviteNotificationType:TypeToken<EndpointNotification<PublicCall>>()
