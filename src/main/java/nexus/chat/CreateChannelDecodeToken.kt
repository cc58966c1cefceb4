/*
 * Preserves the generic create-channel response type so the JSON adapter can read it at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

class CreateChannelDecodeToken:TypeToken<ResponseModel<CreateChannel.Response>>()
