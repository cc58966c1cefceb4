/*
 * Gson type token that captures the full generic type RequestModel<NetworkObject>.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel

class NetworkObjectRequestTypeToken: TypeToken<RequestModel<NetworkObject>>()
