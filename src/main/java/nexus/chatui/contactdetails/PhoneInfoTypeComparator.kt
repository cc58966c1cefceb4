/*
 * Orders phone entries by type, ascending. Entries with equal types compare as 0, so a stable sort
 * keeps their input order.
 */
package nexus.chatui.contactdetails

import nexus.core.methods.publicmethods.PublicProfile

internal class PhoneInfoTypeComparator : Comparator<PublicProfile.PhoneInfo> {

    override fun compare(
        item1: PublicProfile.PhoneInfo,
        item2: PublicProfile.PhoneInfo
    ): Int = compareValues(item1.type, item2.type)
}
