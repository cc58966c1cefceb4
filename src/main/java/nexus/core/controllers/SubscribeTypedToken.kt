/*
 * Gson type token whose recorded type is the class's own parameter T.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

class SubscribeTypedToken<T>: TypeToken<T>()
