/*
 * Captures the same type as RequestAllPagedRequestType, in a separate class.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.core.methods.RequestModel

internal class RequestAllPagedRequestTypeAlt : TypeToken<RequestModel<GetAllChannelsPaged.Params>>()
