/*
 * Gson TypeToken whose type ChannelJoinResponseCallback passes to the JSON adapter to decode join
 * responses.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.core.methods.ResponseModel

internal class JoinChannelResponseType : TypeToken<ResponseModel<JoinRecipientToChannel.Response>>()
