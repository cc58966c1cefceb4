/*
 * Captures the generic type ResponseModel<LinkPreview.Response> as a Gson TypeToken so the
 * parameterized type survives erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.LinkPreview
import nexus.core.methods.ResponseModel

class LinkPreviewResponseTypeToken : TypeToken<ResponseModel<LinkPreview.Response>>()
