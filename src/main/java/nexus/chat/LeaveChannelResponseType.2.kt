package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.methods.ResponseModel

/**
 * Subclassing keeps the full ResponseModel generic type for the adapter lookup.
 */
class LeaveChannelResponseType : TypeToken<ResponseModel<LeaveRecipientFromChannel.Response>>()
