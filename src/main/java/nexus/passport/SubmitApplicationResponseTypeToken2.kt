/*
 * Captures the same ResponseModel<SubmitApplication.Response> type, used by
 * SubmitApplicationResponseHandler when it decodes reply strings.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.passport.methods.SubmitApplication

internal class SubmitApplicationResponseTypeToken2: TypeToken<ResponseModel<SubmitApplication.Response>>()
