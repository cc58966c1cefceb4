/*
 * Gson type token recording RequestModel with a star-projected type argument.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel

class SocketRequestTypeToken: TypeToken<RequestModel<*>>()
