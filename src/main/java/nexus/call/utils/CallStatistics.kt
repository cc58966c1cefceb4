/*
 * Turns periodic WebRTC stats reports into call quality reports sent through the call manager.
 * getTotal flattens one RTCStatsReport into a Totals sample by summing counters across all of its
 * entries, and records local ICE candidates into a list the caller passes in. sendStats adds one
 * such sample to the caller's history, averages the whole history into one Totals, and hands it
 * with the candidates to callStatReport. The caller owns both lists and keeps them across calls,
 * so samples and candidates build up between reports. Exceptions are logged and swallowed.
 */
package nexus.call.utils

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.math.BigInteger
import nexus.call.getCallKit
import nexus.call.helpers.callStatReport
import nexus.call.methods.requests.CallStatisticsSet.AudioStats
import nexus.call.methods.requests.CallStatisticsSet.LocalCandidate
import nexus.call.methods.requests.CallStatisticsSet.Params
import nexus.call.methods.requests.CallStatisticsSet.Totals
import nexus.call.methods.requests.CallStatisticsSet.VideoStats
import nexus.core.NCPCore
import nexus.core.util.Logger
import org.webrtc.RTCStatsReport

internal object CallStatistics {
    /**
     * Sampling interval in milliseconds. sendStats divides it by 1000 in Long arithmetic to turn
     * per-sample byte deltas into per-second rates, so the default 3000 gives 3 seconds.
     */
    internal var statsFrequency: Long = 3000

    /**
     * Does nothing unless the history already holds at least one sample. Otherwise it appends a
     * fresh sample from the report, which stays in the caller's list, so the averages cover the
     * earlier samples plus this one.
     */
    fun sendStats(
        appContext: Context,
        callId: String,
        endpointId: String,
        report: RTCStatsReport,
        totalStats: ArrayList<Totals>,
        localCandidates: ArrayList<LocalCandidate>
    ) {
        if (totalStats.isNotEmpty()) {
            try {
                totalStats.add(getTotal(appContext, localCandidates, report))
                val finalTotal = Totals()

                val totalCount = totalStats.size
                val timeFrequency = statsFrequency / 1000

                val inBytes = arrayListOf<Double>()
                val outBytes = arrayListOf<Double>()

                val videoStats = arrayListOf<VideoStats>()
                val audioStats = arrayListOf<AudioStats>()

                var out = 0.0
                var inc = 0.0
                // Samples are walked in time order because the byte fields are cumulative
                // counters, and each rate comes from the difference with the previous sample.
                // Example at 3000 ms: outgoing bytes of 0, 30000 and 60000 give 0, 80000 and 80000
                // bits per second, which sum to 160000 and are later divided by 3 samples to
                // 53333.3. The first sample is measured against zero, so its whole count enters
                // the sum.
                totalStats.sortedBy { it.timeStamp }.forEach {

                    finalTotal.totalRoundtripTime += it.totalRoundtripTime
                    finalTotal.roundTripTimeMeasurements += it.roundTripTimeMeasurements
                    finalTotal.audioJitter += it.audioJitter
                    finalTotal.videoJitter += it.videoJitter
                    finalTotal.outFrameRate += it.outFrameRate
                    finalTotal.inFrameRate += it.inFrameRate
                    finalTotal.outBitrate += (it.outBitrate - out) * 8 / timeFrequency
                    finalTotal.inBitrate += (it.inBitrate - inc) * 8 / timeFrequency
                    out = it.outBitrate
                    inc = it.inBitrate

                    // The standard deviations are taken over these raw cumulative byte values, not
                    // over the per-second rates computed above.
                    inBytes.add(it.inBitrate)
                    outBytes.add(it.outBitrate)

                    // Per-sample audio and video breakdowns are collected only in debug mode, and
                    // each sample goes to one list according to its isVideo flag.
                    if (NCPCore.instance.debug) {
                        if (it.isVideo) {
                            videoStats.add(
                                VideoStats().apply {
                                    packetsReceived = it.totalPacketsRcvd
                                    bytesReceived = it.totalBytesRcvd
                                    packetsLost = it.totalPacketsLost
                                    jitter = it.videoJitter
                                    inBitrate = it.inBitrate
                                    outBitrate = it.outBitrate
                                    outFrameRate = it.outFrameRate
                                    inFrameRate = it.inFrameRate
                                    framesEncoded = it.framesEncoded
                                    droppedFrames = it.totalDroppedFrames
                                }
                            )
                        } else {
                            audioStats.add(
                                AudioStats().apply {
                                    packetsReceived = it.totalPacketsRcvd
                                    packetsSent = it.totalPacketsSent
                                    bytesSent = it.totalBytesSent
                                    bytesReceived = it.totalBytesRcvd
                                    packetsLost = it.totalPacketsLost
                                    audioLevel = it.totalAudioEnergy
                                    jitter = it.audioJitter
                                }
                            )
                        }
                    }

                }
                // Every summed field becomes a mean over all samples, including the one just
                // added. totalCount is at least 2 here because the list was non-empty before the
                // add.
                finalTotal.apply {
                    outFrameRate /= totalCount
                    inFrameRate /= totalCount
                    outBitrate /= totalCount
                    inBitrate /= totalCount
                    audioJitter /= totalCount
                    videoJitter /= totalCount
                    totalRoundtripTime /= totalCount
                    roundTripTimeMeasurements /= totalCount
                    outBitrateStdDev = getStdDev(outBytes)
                    inBitrateStdDev = getStdDev(inBytes)
                }
                // The timestamp is whole seconds since the epoch, stored as a Double. The
                // candidate list is copied into an array at this moment.
                val params = Params(
                    callId = callId,
                    endpointId = endpointId,
                    timestamp = (System.currentTimeMillis() / 1000).toDouble(),
                    localCandidate = localCandidates.toTypedArray(),
                    totals = finalTotal
                ).apply {
                    if (NCPCore.instance.debug) {
                        this.video = videoStats.toTypedArray()
                        this.audio = audioStats.toTypedArray()
                    }
                }
                getCallKit(NCPCore.instance).callManager.callStatReport(params)
            } catch (e: Exception) {
                // A failure after the add leaves the new sample in totalStats but sends nothing.
                Logger.log(
                    "SendStatistics",
                    e.toString(),true)
            }
        }
    }

    /**
     * Builds one sample by walking every entry of the report into a single Totals, so counters
     * such as bytesReceived are summed over all entries that carry them. Local candidates found
     * along the way are added to localCandidates.
     */
    fun getTotal(
        appContext: Context,
        localCandidates: ArrayList<LocalCandidate>,
        rtcStatsReport: RTCStatsReport
    ): Totals {
        val totals = Totals()
        try {

            rtcStatsReport.statsMap.keys.forEach { id ->
                var protocol: String? = null
                var ip: String? = null
                var networkType: String? = null
                var candidateType: String? = null
                var state: String? = null
                var localCandidateId: String? = null

                // The !! holds because the id comes from the key set of the same map.
                val stats = rtcStatsReport.statsMap[id]!!
                // isVideo is shared by all entries and overwritten by each entry that has a kind.
                // An entry without a kind therefore has its jitter filed under the last kind seen,
                // and the returned flag reflects the last entry that had one.
                if(stats.members.containsKey("kind")){
                    totals.isVideo = "video" == stats.members["kind"]
                }
                // These per-entry values reset for each entry. An entry counts as local only when
                // it carries isRemote set to false.
                var isLocal = false

                // A member of an unexpected type makes its cast throw. That ends the whole walk in
                // the outer catch, and the method returns what was summed so far.
                stats.members.keys.forEach { key ->
                    val value = stats.members[key]
                    when (key) {
                        "isRemote" -> {
                            isLocal = !(value as Boolean)
                        }
                        "protocol" -> {
                            protocol = value as String?
                        }
                        "jitter" -> {
                            val v = value as Double
                            if(totals.isVideo){
                                totals.videoJitter += v
                            } else{
                                totals.audioJitter += v
                            }
                        }
                        "localCandidateId" -> {
                            localCandidateId = value as String?
                        }
                        "candidateType" -> {
                            candidateType = value as String?
                        }
                        "roundTripTime" -> {
                            totals.totalRoundtripTime += value as Double
                            totals.roundTripTimeMeasurements++
                        }
                        "totalAudioEnergy" -> {
                            totals.totalAudioEnergy += value as Double
                        }
                        "framesDropped" -> {
                            // WebRTC reports unsigned 64-bit counters as BigInteger and others as
                            // Long, and any other type adds 0. The same conversion is used for
                            // each counter below.
                            totals.totalDroppedFrames += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "framesEncoded" -> {
                            totals.framesEncoded += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "networkType" -> {
                            networkType = value as String?
                        }
                        "ip" -> {
                            ip = value as String?
                            localCandidateId = value as String?
                        }
                        "state" -> {
                            state = value as String?
                        }
                        "packetsLost" -> {
                            totals.totalPacketsLost += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "bytesReceived" -> {
                            val bytes = when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                            // bytesReceived feeds both the cumulative byte total and inBitrate,
                            // which sendStats later turns into a rate. totalBytesReceived only
                            // adds to the total.
                            totals.inBitrate += bytes
                            totals.totalBytesRcvd += bytes
                        }
                        "totalBytesReceived" -> {
                            totals.totalBytesRcvd += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "packetsSent" -> {
                            totals.totalPacketsSent += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "packetsReceived" -> {
                            totals.totalPacketsRcvd += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "framesReceived" -> {
                            // Frame counts are summed into the frame-rate fields as raw counts.
                            // sendStats averages them over samples without dividing by time.
                            totals.inFrameRate += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "bytesSent" -> {
                            totals.outBitrate += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "totalBytesSent" -> {
                            totals.totalBytesSent += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                        "framesSent" -> {
                            totals.outFrameRate += when (value) {
                                is Long -> value
                                is BigInteger -> value.toLong()
                                else -> 0L
                            }
                        }
                    }
                }
                // A candidate is recorded only for a local entry that has both an ip and a network
                // type, and it is keyed by the stats entry id.
                if (isLocal && !ip.isNullOrEmpty() && !networkType.isNullOrEmpty()
                ) {
                    val localQuality =
                        createCandidate(
                            appContext,
                            id,
                            protocol,
                            ip,
                            networkType,
                            candidateType
                        )
                    // The first record of a candidate is kept, and later readings of the same id
                    // are not stored.
                    if (isNewCandidate(localCandidates, localQuality)) {
                        localCandidates.add(localQuality)
                    }
                }
                // The candidate whose id equals this entry's localCandidateId is marked connected,
                // but only if that candidate was already recorded.
                if(localCandidateId != null && state == "succeeded"){
                    localCandidates.firstOrNull { it.id == localCandidateId }?.connected = true
                }
            }
        } catch (e: Exception) {
            Logger.log("CallStatistics", e.message ?: e.toString(), true)
        }
        return totals
    }

    /**
     * True when no recorded candidate has the same id; the other fields are not compared.
     */
    private fun isNewCandidate(
        localCandidates: ArrayList<LocalCandidate>,
        newCandidate: LocalCandidate
    ) = localCandidates.none { it.id == newCandidate.id }

    /**
     * Operator and carrier names are filled in only for cellular candidates when the telephony
     * service is available. A missing telephony method is ignored, and the candidate is still
     * returned with its other fields.
     */
    private fun createCandidate(
        appContext: Context,
        id: String,
        protocol: String?,
        ip: String?,
        networkType: String?,
        candidateType: String?
    ): LocalCandidate {
        // The nullable cast lets devices without a telephony service skip the operator lookup.
        val manager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        return LocalCandidate().apply {
            timestamp = (System.currentTimeMillis() / 1000).toDouble()
            if ("cellular" == networkType && manager != null) {
                try {
                    operatorName = manager.networkOperatorName
                    // simCarrierIdName exists only from API 28 onward, so older devices leave
                    // carrierIdName unset.
                    if (Build.VERSION.SDK_INT >= 28 && manager.simCarrierIdName != null) {
                        carrierIdName = manager.simCarrierIdName.toString()
                    }
                } catch (e: NoSuchMethodError) {
                    //ignore
                }
            }
            this.networkType = networkType
            protocolType = protocol
            this.candidateType = candidateType
            this.id = id
            this.ip = ip
        }
    }

    //Стандартное (среднеквадратическое) отклонение набора значений
    private fun getStdDev(data: ArrayList<Double>): Double {
        val mean: Double = getMean(data)
        var p = 0.0
        for (c in data) {
            p += StrictMath.pow(c - mean, 2.0)
        }
        // This is the population deviation, which divides by the count. For example, the values 2
        // and 4 have mean 3 and squared deviations 1 and 1, giving sqrt(2 / 2) = 1.
        return Math.sqrt(p / data.size)
    }

    //Среднее арифметическое набора значений
    private fun getMean(data: ArrayList<Double>): Double {
        // An empty list gives 0.0 / 0, which is NaN.
        return getSum(data) / data.size
    }

    //Сумма значений
    private fun getSum(data: ArrayList<Double>): Double {
        var sum = 0.0
        for (d in data) {
            sum += d
        }
        return sum
    }

}
