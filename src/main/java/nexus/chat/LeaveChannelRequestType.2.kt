package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.methods.RequestModel

/**
 * Subclassing the TypeToken keeps the generic request type available at runtime.
 */
class LeaveChannelRequestType : TypeToken<RequestModel<LeaveRecipientFromChannel.Params>>()
