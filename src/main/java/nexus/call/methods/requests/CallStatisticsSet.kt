/*
 * Builds a request typed by EndpointRequestType, with method name "cdr.statistics.set" and version
 * 2.0, that carries call statistics for one call and endpoint. Params groups audio and video
 * samples, local candidates and a Totals aggregate. Response has no fields of its own.
 */
package nexus.call.methods.requests

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class CallStatisticsSet(
    override var params: Params
) : EndpointRequestType<CallStatisticsSet.Params, CallStatisticsSet.Response> {

    @Serializable
    class AudioStats(
        var packetsReceived: Long? = null,
        var packetsSent: Long? = null,
        var bytesSent: Long? = null,
        var bytesReceived: Long? = null,
        var packetsLost: Long? = null,
        var audioLevel: Double? = null,
        var jitter: Double? = null
    ) : NetworkObject()

    /**
     * The id field uses the JVM transient modifier, and connected defaults to false rather than
     * null, unlike the other fields.
     */
    @Serializable
    class LocalCandidate(
        @Transient var id: String? = null,
        var ip: String? = null,
        var networkType: String? = null,
        var protocolType: String? = null,
        var operatorName: String? = null,
        var carrierIdName: String? = null,
        var candidateType: String? = null,
        var timestamp: Double? = null,
        var connected: Boolean = false
    ) : NetworkObject()

    @Serializable
    class VideoStats(
        var packetsReceived: Long? = null,
        var bytesReceived: Long? = null,
        var packetsLost: Long? = null,
        var jitter: Double? = null,
        var inBitrate: Double? = null,
        var outBitrate: Double? = null,
        var outFrameRate: Double? = null,
        var inFrameRate: Double? = null,
        var framesEncoded: Long? = null,
        var droppedFrames: Long? = null
    ) : NetworkObject()

    /**
     * Every field is non-null and starts at zero, so unset totals appear as 0. The last three
     * fields are JVM-transient, and timeStamp takes the wall-clock milliseconds at the moment of
     * construction.
     */
    @Serializable
    class Totals(
        var totalDroppedFrames: Long = 0,
        var totalPacketsRcvd: Long = 0,
        var totalPacketsSent: Long = 0,
        var totalBytesRcvd: Long = 0,
        var totalBytesSent: Long = 0,
        var totalRoundtripTime: Double = 0.0,
        var totalAudioEnergy: Double = 0.0,
        var roundTripTimeMeasurements: Long = 0,
        var totalPacketsLost: Long = 0,
        var inBitrateStdDev: Double = 0.0,
        var outBitrateStdDev: Double = 0.0,
        var inBitrate: Double = 0.0,
        var outBitrate: Double = 0.0,
        var audioJitter: Double = 0.0,
        var videoJitter: Double = 0.0,
        var outFrameRate: Double = 0.0,
        var inFrameRate: Double = 0.0,
        @Transient var isVideo: Boolean = false,
        @Transient var framesEncoded: Long = 0,
        @Transient var timeStamp: Long = System.currentTimeMillis()
    ) : NetworkObject()

    /**
     * Because Params is a data class, its generated equals and hashCode compare the Array
     * properties by reference, not by their contents.
     */
    @Serializable
    data class Params(
        var callId: String,
        var endpointId: String,
        var timestamp: Double,
        var localCandidate: Array<LocalCandidate>? = null,
        var audio: Array<AudioStats>? = null,
        var video: Array<VideoStats>? = null,
        var totals: Totals,
        var stats: Array<String>? = null
    ) : NetworkObject()

    @Serializable
    class Response : NetworkObject()

    /**
     * This property is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError

    override lateinit var result: Response

    override var method: String = "cdr.statistics.set"

    /**
     * Each instance gets a fresh random id. Locale.ROOT keeps the uppercasing independent of the
     * device's default locale.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

    override var version: Double = 2.0
}
