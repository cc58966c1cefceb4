/*
 * Captures the same type as SetPrivacyRequestTypeToken: RequestModel of SetPrivacy.Params.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPrivacy

class SetPrivacyRequestTypeToken2: TypeToken<RequestModel<SetPrivacy.Params>>()
