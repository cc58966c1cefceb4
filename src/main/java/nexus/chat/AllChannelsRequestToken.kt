/*
 * Captures the generic RequestModel<GetAllChannels.Params> type for JSON adapter lookup.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannels
import nexus.core.methods.RequestModel

internal class AllChannelsRequestToken : TypeToken<RequestModel<GetAllChannels.Params>>()
