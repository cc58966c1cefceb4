/*
 * Sorts EndpointViewPermission items in ascending order of their order value, using compareValues.
 */
package us.jalrelin.app.ui

import nexus.core.methods.access.EndpointViewPermission

class ShowMainScreenOrderComparator : Comparator<EndpointViewPermission> {

    override fun compare(o1: EndpointViewPermission, o2: EndpointViewPermission): Int {
        return compareValues(o1.order, o2.order)
    }

}
