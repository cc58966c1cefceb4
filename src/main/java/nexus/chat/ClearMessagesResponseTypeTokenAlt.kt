/*
 * Second ResponseModel type holder for ClearMessages replies, used by ClearMessagesDecodeLambda
 * when decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.ClearMessages
import nexus.core.methods.ResponseModel

class ClearMessagesResponseTypeTokenAlt : TypeToken<ResponseModel<ClearMessages.Response>>()
