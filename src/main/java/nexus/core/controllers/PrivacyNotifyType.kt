/*
 * Captures the full generic notification type for PrivacyNotifySubscriber's JSON adapter at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SetPrivacyNotify

class PrivacyNotifyType : TypeToken<EndpointNotification<SetPrivacyNotify.Params>>()
