/*
 * Its type property is passed to the JSON adapter when GetApplicationsCallback decodes
 * get-applications responses.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.passport.methods.GetApplication

internal class GetApplicationsResponseType : TypeToken<ResponseModel<GetApplication.Response>>()
