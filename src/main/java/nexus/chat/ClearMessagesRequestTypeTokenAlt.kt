/*
 * Second holder of the erased RequestModel type for ClearMessages parameters, used in JSON
 * mapping.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.ClearMessages
import nexus.core.methods.RequestModel

class ClearMessagesRequestTypeTokenAlt : TypeToken<RequestModel<ClearMessages.Params>>()
