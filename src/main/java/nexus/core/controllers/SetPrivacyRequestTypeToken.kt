/*
 * Captures RequestModel<SetPrivacy.Params> as a runtime Type through Gson TypeToken subclassing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPrivacy

class SetPrivacyRequestTypeToken: TypeToken<RequestModel<SetPrivacy.Params>>()
