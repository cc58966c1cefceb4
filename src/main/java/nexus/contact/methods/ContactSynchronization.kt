/*
 * Models the "contact.sync" request, whose params carry a batch of contacts plus an optional
 * overwrite flag and whose response holds an optional message. Id, method and version are fixed
 * when an instance is built, while error and result stay unset until assigned.
 */
package nexus.contact.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicContact

/**
 * As a data class, its equality and hashing use only params, so two requests with the same params
 * are equal even though their ids differ.
 */
@Serializable
data class ContactSynchronization(override var params: Params) : EndpointRequestType<ContactSynchronization.Params, ContactSynchronization.Response> {
    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "contact.sync"
    /**
     * Each instance gets a fresh random UUID string in uppercase.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    object Error {
        const val wrongParams = 1
        const val failedToGenerateResult = 2
        const val noSessionFound = 3
        const val failedToSendResult = 4
        const val failedToSaveContact = 5
    }

    /**
     * The generated equals compares the contacts array by reference, so two Params holding equal
     * contacts in separate arrays are not equal.
     */
    @Serializable
    data class Params(var contacts: Array<ContactParams>, var overwrite: Boolean? = null) : NetworkObject()

    @Serializable
    data class Response(var message: String? = null) : NetworkObject()

    /**
     * Not a data class, so it gets no generated equals or toString; foreignID, localID and
     * contactType have no defaults and must always be passed, though localID may be null.
     */
    @Serializable
    class ContactParams(
            var foreignID: String,
            var localID: String?,
            var contactType: String,
            var namePrefix: String? = null,
            var nameSuffix: String? = null,
            var firstName: String? = null,
            var lastName: String? = null,
            var middleName: String? = null,
            var previousLastName: String? = null,
            var nickname: String? = null,
            var organizationName: String? = null,
            var departmentName: String? = null,
            var jobTitle: String? = null,
            var relationship: String? = null,
            var phoneticFirstName: String? = null,
            var phoneticLastName: String? = null,
            var phoneticMiddleName: String? = null,
            var phoneticOrganizationName: String? = null,
            var thumbnailImageData: String? = null,
            var note: String? = null,
            var category: String? = null,
            var phones: Array<PublicContact.Phone> = arrayOf(),
            var emails: Array<PublicContact.Email> = arrayOf(),
            var urls: Array<PublicContact.Payvand> = arrayOf(),
            var ims: Array<PublicContact.IM> = arrayOf(),
            var postalAddresses: Array<PublicContact.PostalAddress> = arrayOf(),
            var socialProfiles: Array<PublicContact.SocialProfile> = arrayOf(),
            var createdAt: Double? = null,
            var updatedAt: Double? = null
    ) : NetworkObject()
}
