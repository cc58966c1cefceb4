/*
 * Captures the full generic public-call response envelope type at runtime for JSON decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class PublicCallResponseType : TypeToken<ResponseModel<PublicCall>>()
