/*
 * Captures the full generic request envelope type for bundle-message params so a JSON adapter can
 * serialize it.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.BundleMessageStruct
import nexus.core.methods.RequestModel

class BundleMessageRequestType: TypeToken<RequestModel<BundleMessageStruct.Params>>()
