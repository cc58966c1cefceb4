/*
 * Captures RequestModel<CreateChannel.Params> as a runtime type, keeping its generic argument for
 * JSON adapters.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

class CreateDirectMessageRequestToken : TypeToken<RequestModel<CreateChannel.Params>>()
