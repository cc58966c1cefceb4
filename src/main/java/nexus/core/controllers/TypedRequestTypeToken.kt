package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel

/**
 * The recorded type is RequestModel<T> with T left as a type variable.
 */
class TypedRequestTypeToken<T : NetworkObject>: TypeToken<RequestModel<T>>()
