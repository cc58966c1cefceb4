/*
 * Runtime Type for ResponseModel<PublicCall>, which both create-or-join callbacks use as their
 * decode target.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class CreateOrJoinConferenceResponseType : TypeToken<ResponseModel<PublicCall>>()
