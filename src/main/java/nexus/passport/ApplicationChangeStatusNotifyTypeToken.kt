/*
 * Subclassing TypeToken keeps the full generic notification type at runtime, which erasure would
 * otherwise lose.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.passport.methods.ApplicationChangeStatusNotify

class ApplicationChangeStatusNotifyTypeToken: TypeToken<EndpointNotification<ApplicationChangeStatusNotify.Params>>() {}
