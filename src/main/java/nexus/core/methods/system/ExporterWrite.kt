/*
 * Describes the "exporter.write" request, which sends an array of named events, each with optional
 * boolean, integer, double and string values and a timestamp, and whose response has no fields.
 */
package nexus.core.methods.system

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ExporterWrite(override var params: Params) :
    EndpointRequestType<ExporterWrite.Params, ExporterWrite.Response> {
    override var method = "exporter.write"
    override var id: String
    override var version = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    class Response
        : NetworkObject()

    @Serializable
    data class Params(var events: Array<Event>)
        : NetworkObject()

    @Serializable
    class Event(var name: String,
                var boolValue: Boolean? = null,
                var intValue: Int? = null,
                var doubleValue: Double? = null,
                var stringValue: String? = null,
                var ts: Long = System.currentTimeMillis())
        : NetworkObject()

    init {
        id = UUID.randomUUID().toString().uppercase()
    }
}
