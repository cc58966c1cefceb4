/*
 * Captures the generic PublicProfile notification type for ProfileNotifySubscriber's JSON adapter
 * at runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicProfile

class ProfileNotifyType : TypeToken<EndpointNotification<PublicProfile>>()
