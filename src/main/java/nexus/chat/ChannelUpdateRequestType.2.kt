package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.methods.RequestModel

/**
 * Gson type token that keeps the ChannelUpdate.Params type argument, which erasure would drop.
 */
class ChannelUpdateRequestType: TypeToken<RequestModel<ChannelUpdate.Params>>() {}
