package nexus.billing.methods.plan

import nexus.core.methods.NetworkObject

/**
 * The category a plan belongs to; its title and texts come from the descriptions by planCategoryID.
 */
class Category(
    var id: String
) : NetworkObject()
