/*
 * Converts a contact record from contact synchronization into a plain PhoneContact value. Its
 * foreign ID becomes id, both optional names pass through unchanged, and each phone's number and
 * type is copied in source order.
 */
package nexus.chatui.utils

import nexus.contact.methods.ContactSynchronization

data class PhoneContact(
    val id: String,
    val firstname: String?,
    val lastname: String?,
    val phones: List<PhoneContactPhone>
) {

    data class PhoneContactPhone(
        val number: String,
        val type: String
    )

    companion object {
        fun fromPhoneContact(contact: ContactSynchronization.ContactParams): PhoneContact {

            val phones = mutableListOf<PhoneContactPhone>()
            // An empty source phone list gives an empty phones list, not null.
            for (phone in contact.phones) {
                phones.add(
                    PhoneContactPhone(
                        phone.number, phone.type
                    )
                )
            }

            return PhoneContact(
                id = contact.foreignID,
                firstname = contact.firstName,
                lastname = contact.lastName,
                phones
            )
        }
    }
}
