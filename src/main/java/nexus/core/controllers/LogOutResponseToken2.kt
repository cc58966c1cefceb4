/*
 * Subclassing TypeToken captures ResponseModel<LogOut.Response>, the same generic type as
 * LogOutResponseToken.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.LogOut

class LogOutResponseToken2 : TypeToken<ResponseModel<LogOut.Response>>()
