package nexus.core.controllers

import com.google.gson.reflect.TypeToken

/**
 * Named subclass keeps Request<Any?, *> in its signature, surviving erasure.
 */
class RequestLambdaTypeToken1: TypeToken<Request<Any?, *>>()
