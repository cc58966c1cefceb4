package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

/**
 * TypeToken subclass keeps the generic arguments that erasure would otherwise drop.
 */
class GetProfileResponseToken : TypeToken<ResponseModel<GetProfile.Response>>()
