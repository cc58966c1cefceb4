/*
 * Row data: a contact or a bare account, plus a preferred account id.
 */
package nexus.chatui.contact

import nexus.contact.models.ContactObject
import nexus.core.models.AccountObject

class SelectItem(
    var contact: ContactObject?,
    var account: AccountObject?,
    var selectedAccountId: String?
)
