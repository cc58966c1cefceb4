/*
 * Captures ResponseModel<PublicCall> at runtime, the same type as EndCallResponseToken.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class ModifyResponseToken : TypeToken<ResponseModel<PublicCall>>()
