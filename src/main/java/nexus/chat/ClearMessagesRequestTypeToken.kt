/*
 * Carries the generic RequestModel type for ClearMessages parameters past erasure for JSON
 * mapping.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.ClearMessages
import nexus.core.methods.RequestModel

class ClearMessagesRequestTypeToken : TypeToken<RequestModel<ClearMessages.Params>>()
