/*
 * Describes the request and reply for fetching a call-quality questionnaire: a CallQualityGet
 * carries Params with a fixed method name and version, and the filled Response nests a CallQuality
 * whose Option entries are typed by OptionType.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class CallQualityGet(override var params: Params) :
    EndpointRequestType<CallQualityGet.Params, CallQualityGet.Response> {

    /**
     * Both error and result are lateinit, so reading either before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "cdr.quality.get"
    /**
     * Each instance gets a fresh random UUID in upper case as its id.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version: Double = 2.0

    @Serializable
    data class Params(
        var lang: String,
        var type: CategoryType,
        var callType: PublicCall.CallType,
    ): NetworkObject()


    /**
     * callQuality defaults to null, so a Response may carry no questionnaire.
     */
    @Serializable
    data class Response(
        var callQuality: CallQuality? = null
    ) : NetworkObject()


    @Serializable
    class CallQuality(
        var options: Array<Option>,
        var id: String? = null,
        var text: String,
        var type: CategoryType,
        var askAfter: Int,
        var numberOfStars: Int,
        var description: String
    ) : NetworkObject()


    @Serializable
    class Option(
        var id: String,
        var askStars: Array<Int>,
        var type: OptionType,  // check | input
        var text: String,
        var inputLimit: Int? = null
    ) : NetworkObject()


    enum class CategoryType {
        video, audio
    }

    enum class OptionType {
        check, input
    }

}
