package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel

/**
 * Keeps the Params type argument that erasure would otherwise drop at runtime.
 */
class ProfilePlanConnectRequestType : TypeToken<RequestModel<ProfilePlanConnect.Params>>()
