/*
 * Supplies the reflected generic type of RequestModel<GetProfile.Params> for building JSON
 * adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

class GetProfileRequestTypeToken :
    TypeToken<RequestModel<GetProfile.Params>>()
