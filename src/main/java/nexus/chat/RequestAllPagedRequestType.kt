/*
 * Subclassing TypeToken keeps RequestModel<GetAllChannelsPaged.Params> available as a runtime
 * Type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.core.methods.RequestModel

internal class RequestAllPagedRequestType : TypeToken<RequestModel<GetAllChannelsPaged.Params>>()
