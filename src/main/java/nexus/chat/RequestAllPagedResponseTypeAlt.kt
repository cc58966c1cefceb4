/*
 * Captures the same type as RequestAllPagedResponseType; RequestAllPagedLambda uses this one for
 * decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.core.methods.ResponseModel

internal class RequestAllPagedResponseTypeAlt : TypeToken<ResponseModel<GetAllChannelsPaged.Response>>()
