/*
 * Captures EndpointNotification<SystemInfoNotify.Params> as a generic runtime Type, keeping the
 * params type for decoding.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.system.SystemInfoNotify

class SystemInfoNotifyType : TypeToken<EndpointNotification<SystemInfoNotify.Params>?>()
