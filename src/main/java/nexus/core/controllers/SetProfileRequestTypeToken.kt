/*
 * Captures RequestModel<SetProfile.Params> as a runtime generic type for JSON conversion.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetProfile

internal class SetProfileRequestTypeToken : TypeToken<RequestModel<SetProfile.Params>>()
