package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.core.methods.ResponseModel

/**
 * This gives us a class to represent the response model type
 */
class CheckUrlResponseToken : TypeToken<ResponseModel<CheckUrlForFree.Response>>()
