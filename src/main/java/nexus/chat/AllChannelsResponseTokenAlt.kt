/*
 * Captures the same ResponseModel<GetAllChannels.Response> type through a separate subclass.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannels
import nexus.core.methods.ResponseModel

internal class AllChannelsResponseTokenAlt : TypeToken<ResponseModel<GetAllChannels.Response>>()
