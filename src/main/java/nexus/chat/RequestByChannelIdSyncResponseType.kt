/*
 * Captures ResponseModel<GetChannel.Response> as a runtime Type so an adapter can handle the
 * nested generic.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

internal class RequestByChannelIdSyncResponseType : TypeToken<ResponseModel<GetChannel.Response>>()
