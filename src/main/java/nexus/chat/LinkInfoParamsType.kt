/*
 * Carries the runtime generic type RequestModel<LinkPreview.Params>, same as LinkInfoRequestType.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.LinkPreview
import nexus.core.methods.RequestModel

class LinkInfoParamsType : TypeToken<RequestModel<LinkPreview.Params>>()
