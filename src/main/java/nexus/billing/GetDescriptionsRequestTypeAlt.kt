package nexus.billing

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.RequestModel

/**
 * Type token of the request model for the get-descriptions request.
 */
class GetDescriptionsRequestTypeAlt : com.google.gson.reflect.TypeToken<RequestModel<GetDescriptions.Params>>()
