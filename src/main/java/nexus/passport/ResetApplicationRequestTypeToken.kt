/*
 * Subclassing TypeToken keeps the full generic ResetApplication request type available at runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.passport.methods.ResetApplication

class ResetApplicationRequestTypeToken: TypeToken<RequestModel<ResetApplication.Params>>()
