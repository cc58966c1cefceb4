/*
 * Holds descriptive text and image fields in one language; only id and language are required,
 * while every linked id and text field may be null.
 */
package nexus.billing.methods.common

import nexus.core.methods.NetworkObject

data class Descriptions(
    var id: String,
    var planID: String?,
    var serviceID: String?,
    var providerID: String?,
    var planCategoryID: String?,
    var language: String,
    var name: String?,
    var title: String?,
    var shortText: String?,
    var longText: String?,
    var backgroundImage: String?,
    var logo: String?,
    var icon: String?
): NetworkObject()
