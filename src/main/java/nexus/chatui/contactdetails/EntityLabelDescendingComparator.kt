/*
 * Orders contact entities by eLabel from highest to lowest by swapping the arguments to
 * compareValues.
 */
package nexus.chatui.contactdetails

import nexus.contact.models.ContactEntityObject

internal class EntityLabelDescendingComparator : Comparator<ContactEntityObject> {

    override fun compare(
        item1: ContactEntityObject,
        item2: ContactEntityObject
    ): Int = compareValues(item2.eLabel, item1.eLabel)
}
