/*
 * Holds the data shapes for a passport application. Application keeps its ID and country fields
 * and its status as lateinit, and these throw if read before being set. Names, timestamps and
 * verification level are nullable and default to null. ApplicationStatus lists ten possible
 * states.
 */
package nexus.passport.methods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

class PassportManager {
    @Serializable
    open class Application : NetworkObject() {
        lateinit var applicationID: String
        lateinit var accountID: String
        lateinit var status: ApplicationStatus
        lateinit var countryName: String
        lateinit var countryISOCode: String
        var firstName: String? = null
        var lastName: String? = null
        var createdAt: Double? = null
        var updatedAt: Double? = null
        var submittedAt: Double? = null
        var verificationLevel: Int? = null
    }

    enum class ApplicationStatus {
        NEW, APPROVED, PENDING, REQUEST_MORE_DOCUMENTS, REJECTED, ELIGIBLE, APPROVED_NEED_REVIEW, NOT_APPROVED_NEED_REVIEW, AMENDING, PENDING_AMEND
    }
}
