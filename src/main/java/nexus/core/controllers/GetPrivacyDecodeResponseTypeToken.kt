/*
 * Subclassing TypeToken keeps ResponseModel<GetPrivacy.Response> as a runtime type for the JSON
 * adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetPrivacy

class GetPrivacyDecodeResponseTypeToken : TypeToken<ResponseModel<GetPrivacy.Response>>(){
  
}
