package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel

/**
 * Carries the same generic type as ProfilePlanConnectRequestType, for the socket path.
 */
class ProfilePlanConnectRequestTypeSocket : TypeToken<RequestModel<ProfilePlanConnect.Params>>()
