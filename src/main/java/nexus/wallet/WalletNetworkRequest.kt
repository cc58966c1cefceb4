package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.util.Logger

/**
 * The emitter form of NetworkController.request that the wallet requests use: sent over the
 * socket with a 30 second timeout, a result goes to onNext and onComplete, an error to tryOnError.
 */
internal inline fun <reified Params : NetworkObject, reified Response : NetworkObject> NetworkController.request(
    req: EndpointRequestType<Params, Response>,
    emitter: ObservableEmitter<Response>
) = request(req, NetworkController.RequestType.SOCKET, 30) { response ->
    response.result?.let {
        emitter.onNext(it)
        emitter.onComplete()
    }
    response.error?.let {
        Logger.log(it)
        emitter.tryOnError(it)
    }
}
