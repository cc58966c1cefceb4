package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.methods.ResponseModel

/**
 * Subclassing TypeToken keeps the full generic ResponseModel type at runtime, despite erasure.
 */
internal class ChannelUpdateResponseType: TypeToken<ResponseModel<ChannelUpdate.Response>>()
