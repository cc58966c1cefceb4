/*
 * Gson type token recording RequestModel<NetworkObject> for generic-aware decoding.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel

class RequestTypeToken: TypeToken<RequestModel<NetworkObject>>()
