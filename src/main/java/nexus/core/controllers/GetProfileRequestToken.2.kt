package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

/**
 * TypeToken subclass keeps the generic arguments that erasure would otherwise drop.
 */
class GetProfileRequestToken : TypeToken<RequestModel<GetProfile.Params>>()
