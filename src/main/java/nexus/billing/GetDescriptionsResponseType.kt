package nexus.billing

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.ResponseModel

/**
 * Type token of the response model for the get-descriptions request.
 */
class GetDescriptionsResponseType : com.google.gson.reflect.TypeToken<ResponseModel<GetDescriptions.Response>>()
