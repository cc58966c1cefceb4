/*
 * Gives Gson the full generic type of a CheckUrlForFree request model.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CheckUrlForFree
import nexus.core.methods.RequestModel

internal class CheckUrlForFreeParamsType: TypeToken<RequestModel<CheckUrlForFree.Params>>()
