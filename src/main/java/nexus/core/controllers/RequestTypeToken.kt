package nexus.core.controllers

import com.google.gson.reflect.TypeToken

/**
 * Named subclass records Request<Any?, Params> for reflective parsing at runtime.
 */
class RequestTypeToken: TypeToken<Request<Any?, Params>>()
