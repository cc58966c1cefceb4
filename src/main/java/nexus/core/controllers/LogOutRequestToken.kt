/*
 * Subclassing TypeToken fixes the full generic type RequestModel<LogOut.Params> for JSON adapter
 * lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.LogOut

class LogOutRequestToken : TypeToken<RequestModel<LogOut.Params>>()
