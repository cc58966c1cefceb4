/*
 * Gson TypeToken subclass keeping RequestModel<GetMessage.Params> intact at run time.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class RequestModelParamsTypeToken:TypeToken<RequestModel<GetMessage.Params>>()
