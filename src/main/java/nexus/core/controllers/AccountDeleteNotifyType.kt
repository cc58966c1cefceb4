/*
 * Captures the full generic notification type for AccountDeleteNotifySubscriber's JSON adapter at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.AccountDeleteNotify

class AccountDeleteNotifyType : TypeToken<EndpointNotification<AccountDeleteNotify.Params>>()
