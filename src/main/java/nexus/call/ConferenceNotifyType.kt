/*
 * Captures the generic PublicCall notification type so the conference handler can decode it.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicCall

class ConferenceNotifyType: TypeToken<EndpointNotification<PublicCall>>()
