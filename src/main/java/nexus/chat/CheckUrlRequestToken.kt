package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.core.methods.RequestModel

/**
 * This gives us a class to represent the request model type
 */
class CheckUrlRequestToken : TypeToken<RequestModel<CheckUrlForFree.Params>>()
