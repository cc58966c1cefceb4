/*
 * Captures the generic response type carrying a PublicCall for JSON decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

internal class ModifyCallResponseType:TypeToken<ResponseModel<PublicCall>>()
