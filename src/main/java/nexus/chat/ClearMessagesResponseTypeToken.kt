/*
 * Carries the generic ResponseModel type for ClearMessages replies past erasure for JSON decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.ClearMessages
import nexus.core.methods.ResponseModel

class ClearMessagesResponseTypeToken : TypeToken<ResponseModel<ClearMessages.Response>>()
