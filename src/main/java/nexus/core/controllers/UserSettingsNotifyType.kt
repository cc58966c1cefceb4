/*
 * Captures the full generic notification type for UserSettingsNotifySubscriber's JSON adapter at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SyncSettingsNotify

class UserSettingsNotifyType : TypeToken<EndpointNotification<SyncSettingsNotify.Params>>()
