/*
 * Captures the full generic notification type for PresenceNotifySubscriber's JSON adapter at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SetPresenceNotify

class PresenceNotifyType : TypeToken<EndpointNotification<SetPresenceNotify.Params>>()
