/*
 * Captures RequestModel<GetProfile.Params> as a runtime Type, despite generic erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

class GetProfileRequestType :
    TypeToken<RequestModel<GetProfile.Params>>()
