/*
 * Type token holding RequestModel<BundleMessageStruct.Params> so the generic request type survives
 * erasure at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.BundleMessageStruct
import nexus.core.methods.RequestModel

class SendMessageBundleRequestType : TypeToken<RequestModel<BundleMessageStruct.Params>>()
