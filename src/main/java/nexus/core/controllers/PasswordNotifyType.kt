/*
 * Captures the full generic notification type for PasswordNotifySubscriber's JSON adapter at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SetPasswordNotify

class PasswordNotifyType : TypeToken<EndpointNotification<SetPasswordNotify.Params>>()
