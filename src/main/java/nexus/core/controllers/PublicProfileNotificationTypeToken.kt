/*
 * Captures EndpointNotification<PublicProfile> as a runtime generic type for JSON decoding.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicProfile

internal class PublicProfileNotificationTypeToken : TypeToken<EndpointNotification<PublicProfile>>()
