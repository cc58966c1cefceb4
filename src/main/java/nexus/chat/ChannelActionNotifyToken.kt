/*
 * Captures the full generic notification type so the JSON adapter can read it at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.ChannelActionNotify
import nexus.core.methods.EndpointNotification

class ChannelActionNotifyToken:TypeToken<EndpointNotification<ChannelActionNotify.Params>>()
