/*
 * Captures the full generic type ResponseModel<ChannelUpdate.Response> for Gson at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.methods.ResponseModel

internal class ChannelUpdateResponseType : TypeToken<ResponseModel<ChannelUpdate.Response>>()
