/*
 * Gson TypeToken capturing RequestModel<LeaveRecipientFromChannel.Params> so the generic type is
 * available at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.methods.RequestModel

internal class LeaveChannelRequestType : TypeToken<RequestModel<LeaveRecipientFromChannel.Params>>()
