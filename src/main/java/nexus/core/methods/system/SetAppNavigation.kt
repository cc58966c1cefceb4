/*
 * Models the app.navigation.set request, sending a batch of Navigation entries where only app is
 * required; result and error are lateinit, unreadable until assigned.
 */
package nexus.core.methods.system

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetAppNavigation(override var params: Params) : EndpointRequestType<SetAppNavigation.Params, SetAppNavigation.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "app.navigation.set"
    override var id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 1.0
    @Serializable
    class Navigation(var app: String, var eventName: String? = null, var pageName: String? = null, var pageAction: String? = null, var actionData: String? = null, var createdAt: Long? = null) : NetworkObject()
    @Serializable
    data class Params(var navigations: Array<Navigation>) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
