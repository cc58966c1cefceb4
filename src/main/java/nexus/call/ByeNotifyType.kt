/*
 * Captures the generic bye notification type at runtime, for building the JSON adapter.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.ByeNotify
import nexus.core.methods.EndpointNotification

class ByeNotifyType: TypeToken<EndpointNotification<ByeNotify.Params>>()
