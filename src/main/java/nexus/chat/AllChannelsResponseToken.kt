/*
 * Captures ResponseModel<GetAllChannels.Response>; AllChannelsRequestCallback passes its type to
 * the adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannels
import nexus.core.methods.ResponseModel

internal class AllChannelsResponseToken : TypeToken<ResponseModel<GetAllChannels.Response>>()
