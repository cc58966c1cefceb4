/*
 * Captures the same RequestModel<GetAllChannels.Params> type through a separate subclass.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannels
import nexus.core.methods.RequestModel

internal class AllChannelsRequestTokenAlt : TypeToken<RequestModel<GetAllChannels.Params>>()
