/*
 * Subclassing TypeToken keeps ResponseModel<GetProfile.Response> as a runtime type;
 * GetProfileContinuationDecoder uses it for decoding.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

class GetProfileSocketResponseTypeToken : TypeToken<ResponseModel<GetProfile.Response>>(){
  
}
