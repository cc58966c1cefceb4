/*
 * Models a call to account.get.settings. It sends an empty Params and expects a Response grouping
 * WebRTC, network, account and app settings, using the nested types of SyncSettingsNotify.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetSettings(
    override var params: Params
) : EndpointRequestType<GetSettings.Params, GetSettings.Response> {
    override var method = "account.get.settings"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    @Serializable
    class Params : NetworkObject()

    @Serializable
    data class Response(
        var id: Int?,
        var voip: SyncSettingsNotify.WebRTCSettings? = null,
        var network: SyncSettingsNotify.Network? = null,
        var user: SyncSettingsNotify.AccountSettings? = null,
        var app: SyncSettingsNotify.AppSettings? = null
    ) : NetworkObject()

    /**
     * Like error, reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var result: GetSettings.Response

}
