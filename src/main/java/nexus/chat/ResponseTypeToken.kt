/*
 * Keeps the ResponseModel<LinkPreview.Response> type for building the JSON adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.LinkPreview
import nexus.core.methods.ResponseModel

class ResponseTypeToken : TypeToken<ResponseModel<LinkPreview.Response>>()
