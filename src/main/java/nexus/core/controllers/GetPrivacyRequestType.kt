/*
 * Keeps RequestModel<GetPrivacy.Params> as a full generic type for JSON conversion.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetPrivacy

class GetPrivacyRequestType :TypeToken<RequestModel<GetPrivacy.Params>>()
