package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.core.methods.RequestModel

/**
 * Custom [RequestModel] of [GetRecipientsOfChannel.Params] TypeToken.
 */
internal class RequestRecipientsParamsType :
    TypeToken<RequestModel<GetRecipientsOfChannel.Params>>()
