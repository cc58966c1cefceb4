/*
 * Keeps ResponseModel<GetPrivacy.Response> available as a full generic type for parsing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetPrivacy

class GetPrivacyResponseType:TypeToken<ResponseModel<GetPrivacy.Response>>()
