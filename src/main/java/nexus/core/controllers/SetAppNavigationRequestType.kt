/*
 * Captures RequestModel<SetAppNavigation.Params> as a full generic runtime Type for JSON adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.system.SetAppNavigation

class SetAppNavigationRequestType : TypeToken<RequestModel<SetAppNavigation.Params>?>()
