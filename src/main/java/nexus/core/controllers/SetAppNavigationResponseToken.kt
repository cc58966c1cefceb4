/*
 * Keeps ResponseModel<SetAppNavigation.Response> available at runtime so that navigation replies
 * can be decoded generically.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SetAppNavigation

class SetAppNavigationResponseToken : TypeToken<ResponseModel<SetAppNavigation.Response>>()
