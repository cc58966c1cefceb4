/*
 * Captures ResponseModel<PublicCall> as a runtime Type that survives erasure, for the decode
 * adapter lookup.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class KickParticipantDecodeResponseType : TypeToken<ResponseModel<PublicCall>>(){}
