/*
 * Declares the same generic request type RequestModel of AmendApplication.Params.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.AmendApplication

class AmendApplicationRequestToken2 : TypeToken<RequestModel<AmendApplication.Params>>()
