/*
 * Captures ResponseModel<PublicCall> as a runtime type, surviving generic erasure.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class EndCallResponseToken : TypeToken<ResponseModel<PublicCall>>()
