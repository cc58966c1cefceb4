/*
 * Keeps RequestModel<SetAppNavigation.Params> available at runtime through Gson's TypeToken for
 * reflective serialization.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.system.SetAppNavigation

class SetAppNavigationParamsToken : TypeToken<RequestModel<SetAppNavigation.Params>>() {}
