/*
 * Keeps the info notification's generic parameter type available at runtime.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.InfoNotify
import nexus.core.methods.EndpointNotification

class InfoNotifyType: TypeToken<EndpointNotification<InfoNotify.Params>>()
