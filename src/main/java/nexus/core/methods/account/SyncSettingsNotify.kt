/*
 * Describes the data carried by an account settings notification as a tree of nested classes with
 * no logic of their own. SyncSettingsNotify fills the members of EndpointNotificationType, and its
 * params field holds a Params object. Params in turn groups the voip, network, user and app
 * sections, each built from the smaller classes below it. Constructor parameters without a
 * default, including nullable ones, must be passed explicitly whenever these classes are built
 * directly.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Have a list of settings for a user's account
 *
 * Struct
 * PARAMS properties "params"
 */
@Serializable
class SyncSettingsNotify : EndpointNotificationType<SyncSettingsNotify.Params> {
    /**
     * Every new instance starts with this notification name. Because it is a var, any later
     * assignment replaces it for that instance.
     */
    override var method = "account.settings.notification"
    /**
     * Starts at 1.0 for each instance and stays there unless reassigned.
     */
    override var version: Double = 1.0
    /**
     * No identifier is set at construction, so this reads null until something assigns it.
     */
    override var id: String? = null
    /**
     * Being lateinit, reading params before it is assigned throws
     * UninitializedPropertyAccessException. A Params value therefore has to be set before any
     * read.
     */
    override lateinit var params: Params

    /**
     * All four sections are nullable, but only voip, network and user default to null. A call such
     * as Params(app = null) compiles, while Params() does not.
     */
    @Serializable
    class Params(var id: Int? = null,
                 var voip: WebRTCSettings? = null,
                 var network: Network? = null,
                 var user: AccountSettings? = null,
                 var app: AppSettings?
    ) : NetworkObject()

    /**
     * Network info for the account
     * Struct
     * Network properties "network"
     */
    @Serializable
    class Network(var socketURL: String? = null,
                  var loggingURL: String? = null,
                  var httpRequestURL: String? = null,
                  var contentServerURL: String? = null,
                  var apiURL: String? = null,
                  var appWebsiteURL: String? = null,
                  var inCallReconnect: Array<Float?>,
                  var generalReconnect: Array<Float?>,
                  var supportAccountID: String? = null,
                  var privacyPolicyURL: String? = null,
                  var baseURL: String? = null,
                  var bugReportEmail: String?
    ) : NetworkObject()

    /**
     * Account preferences
     * Struct
     * AccountSettings properties "user"
     */
    @Serializable
    class AccountSettings(var autoDelete: AutoDeleteNotify.UserAutoDelete,
                          var authInfo: AuthInfo? = null
    ) : NetworkObject()
    /**
     * AuthInfo, unlike its sibling classes, does not extend NetworkObject. Its single flag has no
     * default, so it must be supplied.
     */
    @Serializable
    class AuthInfo(
            var hasPassword: Boolean
    )

    /**
     * Struct
     * AppSettings properties "app"
     */
    @Serializable
    class AppSettings(
        var autoDelete: AppAutoDelete,
        var voicemail: VoiceMail? = null,
        var networkStats: NetworkStats
    ) : NetworkObject()

    /**
     * Holds exactly one non-nullable CallStats, so a NetworkStats cannot be built without one.
     */
    @Serializable
    class NetworkStats(var callStats: CallStats) : NetworkObject()

    /**
     * Neither value is range-checked here, so any Double, including 0.0 or a negative number, is
     * stored exactly as given.
     */
    @Serializable
    class CallStats(
        var debugFrequencyS: Double,
        var frequencyS: Double
    ) : NetworkObject()

    /**
     * Struct
     * VoiceMail properties "voicemail"
     */
    @Serializable
    class VoiceMail(var greeting: Greeting) : NetworkObject()

    /**
     * Struct
     * Greeting properties "greeting"
     */
    @Serializable
    class Greeting(var length: Length) : NetworkObject()

    /**
     * Struct
     * Length properties "length"
     */
    @Serializable
    class Length(var min: Double, var max: Double) : NetworkObject()

    /**
     * Struct
     * AppAutoDelete properties "autoDelete"
     */
    @Serializable
    class AppAutoDelete(
            var enabled: Boolean,
            var periods: Array<Int?>,
            var defaultPeriod: Int
    ) : NetworkObject()

    /**
     * Struct
     * WebRTCSettings properties "voip"
     */
    @Serializable
    class WebRTCSettings(
            var id: Int,
            var iceServers: Array<IceServer>,
            var continualGatheringPolicy: Int,
            var activeResetSrtpParams: Boolean,
            var iceTransportPolicy: Int,
            var bundlePolicy: Int,
            var rtcpMuxPolicy: Int,
            var tcpCandidatePolicy: Int,
            var candidateNetworkPolicy: Int,
            var disableIPV6: Boolean,
            var disableIPV6OnWiFi: Boolean,
            var maxIPv6Networks: Int,
            var disableLinkLocalNetworks: Boolean,
            var sdpSemantics: Int,
            var rtcpAudioReportIntervalMs: Int,
            var rtcpVideoReportIntervalMs: Int,
            var shouldPruneTurnPorts: Boolean,
            var iceCandidatePoolSize: Int,
            var shouldPresumeWritableWhenFullyRelayed: Boolean,
            var shouldSurfaceIceCandidatesOnIceTransportTypeChanged: Boolean,
            var iceConnectionReceivingTimeout: Int,
            var iceBackupCandidatePairPingInterval: Int
    ) : NetworkObject()

    /**
     * Struct
     * IceServer properties "iceServers"
     */
    @Serializable
    class IceServer(
            var url: Array<String>,
            var username: String? = null,
            var credentials: String? = null,
            var tlsCERTPolicy: Int? = null
    ) : NetworkObject()
}
