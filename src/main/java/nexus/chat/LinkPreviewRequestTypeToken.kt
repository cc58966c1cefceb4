/*
 * Captures the generic type RequestModel<LinkPreview.Params> as a Gson TypeToken so the
 * parameterized type survives erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.LinkPreview
import nexus.core.methods.RequestModel

class LinkPreviewRequestTypeToken : TypeToken<RequestModel<LinkPreview.Params>>()
