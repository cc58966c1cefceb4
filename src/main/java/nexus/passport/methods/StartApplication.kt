/*
 * Describes the request that starts a passport application for a country, built the same way as
 * the reset request. The response gives the application's ID, owning account, country and status,
 * optional names and timestamps, and the available sets, each with a status and a level.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class StartApplication(override var params: Params) : EndpointRequestType<StartApplication.Params, StartApplication.Response> {
    override var method: String = "document.application.start"
    /**
     * Each instance draws a new random UUID, upper-cased with Locale.ROOT so the text does not
     * change with the device's locale.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * Codes 300004 to 300009 cover an unknown country, server failure, missing authorisation, and
     * applications already approved, rejected or submitted.
     */
    object Error {
        const val noSuchCountry = 300004
        const val serverError = 300005
        const val unAuth = 300006
        const val appAlreadyApproved = 300007
        const val appRejected = 300008
        const val appSubmitted = 300009
    }

    class AvailableSet(
            var setID: String,
            var status: String,
            var level: Int
    ) : NetworkObject() {
        /**
         * These are plain string constants and status is a String, so the type does not limit
         * status to these four values.
         */
        object Status {
            const val NOT_STARTED = "NOT_STARTED"
            const val IN_PROGRESS = "IN_PROGRESS"
            const val APPROVED = "APPROVED"
            const val REJECTED = "REJECTED"
        }
    }

    @Serializable
    class Params(
        var country: String
    ) : NetworkObject()

    @Serializable
    class Response(
            var applicationID: String,
            var accountID: String,
            var status: PassportManager.ApplicationStatus,
            var countryName: String,
            var countryISOCode: String,
            var firstName: String? = null,
            var lastName: String? = null,
            var createdAt: Double? = null,
            var updatedAt: Double? = null,
            var submittedAt: Double? = null,
            var verificationLevel: Int? = null,
            var availableSets: Array<AvailableSet>
    ) : NetworkObject()
}
