/*
 * Captures ResponseModel<SubmitApplication.Response> as a runtime Type. SubmitApplicationCallback
 * hands this type to the JSON adapter.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.passport.methods.SubmitApplication

internal class SubmitApplicationResponseTypeToken: TypeToken<ResponseModel<SubmitApplication.Response>>()
