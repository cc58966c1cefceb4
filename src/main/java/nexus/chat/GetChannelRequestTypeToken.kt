/*
 * Keeps RequestModel<GetChannel.Params> available as a runtime reflection type, with its generic
 * argument intact.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.RequestModel

class GetChannelRequestTypeToken : TypeToken<RequestModel<GetChannel.Params>>()
