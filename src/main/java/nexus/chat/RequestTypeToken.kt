/*
 * Keeps the generic RequestModel<LinkPreview.Params> type available at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.LinkPreview
import nexus.core.methods.RequestModel

class RequestTypeToken : TypeToken<RequestModel<LinkPreview.Params>>()
