/*
 * Subclassing TypeToken keeps RequestModel<GetProfile.Params> as a runtime type for the JSON
 * adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

class GetProfileSocketRequestTypeToken : TypeToken<RequestModel<GetProfile.Params>>(){
  
}
