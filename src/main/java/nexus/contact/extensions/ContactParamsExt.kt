/*
 * Adds a publicContact property to ContactSynchronization.ContactParams that builds a new
 * PublicContact from the params each time it is read. Assigning to it changes nothing.
 */
package nexus.contact.extensions

import nexus.contact.methods.ContactSynchronization
import nexus.core.methods.publicmethods.PublicContact

/**
 * The getter wraps the single foreignID in a one-element array and passes every other field by
 * position. Its order must therefore match the PublicContact constructor, since swapped fields of
 * the same type would still compile.
 */
var ContactSynchronization.ContactParams.publicContact: PublicContact
    get() = PublicContact(
        arrayOf(this.foreignID),
        this.localID,
        this.contactType,
        this.namePrefix,
        this.nameSuffix,
        this.firstName,
        this.lastName,
        this.middleName,
        this.previousLastName,
        this.nickname,
        this.organizationName,
        this.departmentName,
        this.jobTitle,
        this.relationship,
        this.phoneticFirstName,
        this.phoneticLastName,
        this.phoneticMiddleName,
        this.phoneticOrganizationName,
        this.thumbnailImageData,
        this.note,
        this.category,
        this.phones,
        this.emails,
        this.urls,
        this.ims,
        this.postalAddresses,
        this.socialProfiles,
        this.createdAt,
        this.updatedAt
    )
    set(value) {
        // Assigning a public contact leaves the params unchanged.
    }
