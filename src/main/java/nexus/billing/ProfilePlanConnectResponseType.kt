package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel

/**
 * Keeps the Response type argument for decoding the connect answer.
 */
class ProfilePlanConnectResponseType : TypeToken<ResponseModel<ProfilePlanConnect.Response>>()
