/*
 * Captures the full generic request type of the profile call despite erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

class AccountGetAccountsRequestTypeToken
	: TypeToken<RequestModel<GetProfile.Params>>()
