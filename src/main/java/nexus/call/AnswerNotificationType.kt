/*
 * Captures the full generic answer notification type, nested params included, for JSON decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.AnswerNotify
import nexus.core.methods.EndpointNotification

internal class AnswerNotificationType:TypeToken<EndpointNotification<AnswerNotify.Params>>()
