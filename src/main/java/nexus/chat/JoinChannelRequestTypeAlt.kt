/*
 * A second TypeToken capturing the same RequestModel<JoinRecipientToChannel.Params> type as
 * JoinChannelRequestType.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.core.methods.RequestModel

internal class JoinChannelRequestTypeAlt : TypeToken<RequestModel<JoinRecipientToChannel.Params>>()
