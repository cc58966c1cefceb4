/*
 * Captures EndpointNotification<EmptyObject> as a generic runtime Type for decoding unauthorized
 * notifications.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointNotification

class UnauthorizedNotifyType : TypeToken<EndpointNotification<EmptyObject>?>()
