package nexus.core.controllers

import com.google.gson.reflect.TypeToken

/**
 * Records Request<*, *> in its class signature so it survives erasure.
 */
class SocketRequestTypeToken: TypeToken<Request<*, *>>()
