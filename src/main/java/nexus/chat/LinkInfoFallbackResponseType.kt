/*
 * Keeps ResponseModel<LinkPreview.Response> generic arguments at runtime, same type as
 * LinkInfoResponseType.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.LinkPreview
import nexus.core.methods.ResponseModel

class LinkInfoFallbackResponseType : TypeToken<ResponseModel<LinkPreview.Response>>()
