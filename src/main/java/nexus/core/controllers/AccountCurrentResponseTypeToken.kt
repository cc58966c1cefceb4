/*
 * Captures the full generic response type of the profile call despite erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

class AccountCurrentResponseTypeToken
	: TypeToken<ResponseModel<GetProfile.Response>>()
