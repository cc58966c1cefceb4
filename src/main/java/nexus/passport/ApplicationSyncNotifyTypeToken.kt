/*
 * Subclassing TypeToken preserves the generic sync notification type at runtime for decoding.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.passport.methods.ApplicationSyncNotify

class ApplicationSyncNotifyTypeToken: TypeToken<EndpointNotification<ApplicationSyncNotify.Params>>() {}
