package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.core.methods.ResponseModel

/**
 * Custom [ResponseModel] of [GetRecipientsOfChannel.Response] TypeToken.
 */
internal class ResponseRecipientsType :
        TypeToken<ResponseModel<GetRecipientsOfChannel.Response>>()
