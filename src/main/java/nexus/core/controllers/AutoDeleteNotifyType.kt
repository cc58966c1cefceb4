/*
 * Captures the full generic notification type for AutoDeleteNotifySubscriber's JSON adapter at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.AutoDeleteNotify

class AutoDeleteNotifyType : TypeToken<EndpointNotification<AutoDeleteNotify.Params>>()
