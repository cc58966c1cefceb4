/*
 * Gives decoders the full ResponseModel<LinkPreview.Response> type, generic arguments kept at
 * runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.LinkPreview
import nexus.core.methods.ResponseModel

class LinkInfoResponseType : TypeToken<ResponseModel<LinkPreview.Response>>()
