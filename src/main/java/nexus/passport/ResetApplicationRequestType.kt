/*
 * Keeps the generic ResetApplication request model type available at runtime for JSON.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.ResetApplication

class ResetApplicationRequestType : TypeToken<RequestModel<ResetApplication.Params>>()
