/*
 * Gson TypeToken capturing ResponseModel<LeaveRecipientFromChannel.Response> so the generic type
 * is available at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.methods.ResponseModel

internal class LeaveChannelResponseType : TypeToken<ResponseModel<LeaveRecipientFromChannel.Response>>()
