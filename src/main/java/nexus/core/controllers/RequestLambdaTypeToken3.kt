package nexus.core.controllers

import com.google.gson.reflect.TypeToken

/**
 * The recorded type is Request<T, *> with T left as a type variable.
 */
class RequestLambdaTypeToken3<T>: TypeToken<Request<T, *>>()
