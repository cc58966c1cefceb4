package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGet

/**
 * Subclassing TypeToken keeps ResponseModel<SourceGet.Response> available as a runtime generic
 * type.
 */
class SourceResponseTypeToken : TypeToken<ResponseModel<SourceGet.Response>>() {

}
