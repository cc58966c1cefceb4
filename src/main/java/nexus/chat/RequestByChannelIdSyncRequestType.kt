/*
 * Subclassing TypeToken keeps RequestModel<GetChannel.Params> available as a runtime Type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.RequestModel

internal class RequestByChannelIdSyncRequestType : TypeToken<RequestModel<GetChannel.Params>>()
