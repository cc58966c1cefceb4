/*
 * Provides the runtime generic Type for decoding update notifications.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.notifications.UpdateNotify
import nexus.core.methods.EndpointNotification

class UpdateNotifyType: TypeToken<EndpointNotification<UpdateNotify.Params>>()
