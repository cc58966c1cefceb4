/*
 * Supplies the runtime Type of EndpointNotification<DeclinedNotify.Params> for the declined
 * handler's adapter.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.DeclinedNotify
import nexus.core.methods.EndpointNotification

class DeclinedNotifyType: TypeToken<EndpointNotification<DeclinedNotify.Params>>()
