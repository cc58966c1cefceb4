/*
 * Network model of display content for an id and a language, with an optional service id, name,
 * texts and image references.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject

class Descriptions(

        var id: String,
        var serviceID: String? = null,
        var language: String,
        var name: String? = null,
        var icon: String? = null,
        var title: String? = null,
        var shortText: String? = null,
        var longText: String? = null,
        var backgroundImage: String? = null,
        var logo: String? = null
)

    : NetworkObject()
