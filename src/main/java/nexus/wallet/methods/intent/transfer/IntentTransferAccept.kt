/*
 * Models a wallet.intent.transfer.accept call. Its Params name the transfer and a profile source
 * ID, and its result type is an Intent-based Response.
 */
package nexus.wallet.methods.intent.transfer

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Intent

/**
 * This is a data class with only params in its constructor, so its equals and hashCode use params
 * alone and ignore id, method and version.
 */
@Serializable
data class IntentTransferAccept(override var params: IntentTransferAccept.Params): EndpointRequestType<IntentTransferAccept.Params, IntentTransferAccept.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response

    override var method: String = "wallet.intent.transfer.accept"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0

    object Error

    @Serializable
    class Params(
        var transferID: String,
        var profileSourceID: String
    ): NetworkObject()

    @Serializable
    class Response: Intent()
}
