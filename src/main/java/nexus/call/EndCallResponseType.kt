/*
 * Runtime Type for ResponseModel<PublicCall>, which EndCallCallback uses to decode end-call
 * responses.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class EndCallResponseType : TypeToken<ResponseModel<PublicCall>>()
