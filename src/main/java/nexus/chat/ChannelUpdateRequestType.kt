/*
 * Captures the full generic type RequestModel<ChannelUpdate.Params> for Gson at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.methods.RequestModel

internal class ChannelUpdateRequestType : TypeToken<RequestModel<ChannelUpdate.Params>>()
