package us.jalrelin.app.ui

import nexus.core.methods.access.EndpointViewPermission

// Orders view permissions by their order value.
class SubscribeOrderComparator : Comparator<EndpointViewPermission> {

    /**
     * Lower order comes first; equal values return 0.
     */
    override fun compare(o1: EndpointViewPermission, o2: EndpointViewPermission): Int {
        return compareValues(o1.order, o2.order)
    }

}
