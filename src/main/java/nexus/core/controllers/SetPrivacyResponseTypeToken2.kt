/*
 * Named TypeToken subclass that keeps ResponseModel<SetPrivacy.Response> intact despite erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPrivacy

class SetPrivacyResponseTypeToken2: TypeToken<ResponseModel<SetPrivacy.Response>>()
