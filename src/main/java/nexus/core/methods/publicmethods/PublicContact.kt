/*
 * Defines a serializable contact record, sent as a NetworkObject, with nested holder types for its
 * phones, emails, URLs, IM handles, postal addresses and social profiles. Three constant sets
 * supply known values for its type and label fields. Only foreignIDs, contactType and phones must
 * be passed to the constructor. Every other field defaults to null or an empty array, so callers
 * fill in only what they have.
 */
package nexus.core.methods.publicmethods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * phones has no default, unlike the other arrays, so a contact without numbers must be given an
 * explicit empty array.
 */
@Serializable
class PublicContact(
    var foreignIDs: Array<String>,
    var localID: String? = null,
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
    var phones: Array<Phone>,
    var emails: Array<Email> = arrayOf(),
    var urls: Array<Payvand> = arrayOf(),
    var ims: Array<IM> = arrayOf(),
    var postalAddresses: Array<PostalAddress> = arrayOf(),
    var socialProfiles: Array<SocialProfile> = arrayOf(),
    var createdAt: Double? = null,
    var updatedAt: Double? = null
) : NetworkObject() {


    @Serializable
    class PostalAddress(
        var address: String? = null,
        var city: String? = null,
        var country: String? = null,
        var state: String? = null,
        var ISOCountryCode: String? = null,
        var subAdminArea: String? = null,
        var subLocality: String? = null
    )

    /**
     * email and type are required, while a null accountIDs or foreignIDs means absent, which
     * differs from an empty array.
     */
    @Serializable
    class Email(
        var email: String,
        var type: String,
        var accountIDs: Array<String>? = null,
        var foreignIDs: Array<String>? = null
    )

    @Serializable
    class SocialProfile(
        var username: String? = null,
        var url: String? = null,
        var service: String? = null,
        var userID: String? = null
    )


    @Serializable
    class IM(
        var service: String? = null,
        var username: String? = null
    )


    /**
     * type is a String, so NumberType's Int codes cannot be stored here as they are, while
     * Irtibot's string labels match the field's type.
     */
    @Serializable
    class Phone(
        var number: String,
        var type: String,
        var accountIDs: Array<String>? = null,
        var foreignIDs: Array<String>? = null
    )

    @Serializable
    class Payvand(
        var url: String? = null
    )

    @Serializable
    class UserDevice(
        var deviceName: String? = null,
        var deviceID: String? = null
    )

    /**
     * contactType is a plain String, so nothing in the code limits it to these three values.
     */
    object ContactType {
        const val PERSON = "person"
        const val ORGANIZATION = "organization"
        const val INTERACTION = "interaction"
    }

    /**
     * Each Int code from 0 to 6 is used once, and the constants are declared out of numeric order,
     * so the names, not the positions, carry the meaning.
     */
    object NumberType {
        const val IPHONE = 4
        const val MOBILE = 0
        const val HOME = 2
        const val WORK = 3
        const val MAIN = 5
        const val UNKNOWN = 6
        const val NGN = 1
    }

    /**
     * HOME, WORK, MAIN and MOBILE share names with NumberType but hold lowercase Strings rather
     * than Ints.
     */
    object Irtibot {
        const val PAGER = "pager"
        const val HOME = "home"
        const val WORK = "work"
        const val MAIN = "main"
        const val MOBILE = "mobile"
        const val WORKFAX = "workfax"
        const val HOMEFAX = "homefax"
        const val OTHER = "other"
    }
}
