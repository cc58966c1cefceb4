/*
 * Captures ResponseModel<SetPrivacy.Response>; SetPrivacyCallback hands its type to the JSON
 * adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPrivacy

class SetPrivacyResponseTypeToken: TypeToken<ResponseModel<SetPrivacy.Response>>()
