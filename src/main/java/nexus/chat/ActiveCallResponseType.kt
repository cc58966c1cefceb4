/*
 * Carries the unerased ResponseModel type that the active-call callback and decode handler decode
 * with.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.methods.ResponseModel

class ActiveCallResponseType : TypeToken<ResponseModel<ChannelGetActiveCall.Response>>()
