package nexus.billing

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.ResponseModel

/**
 * Type token of the response model for the get-descriptions request.
 */
class GetDescriptionsDecodeType : com.google.gson.reflect.TypeToken<ResponseModel<GetDescriptions.Response>>()
