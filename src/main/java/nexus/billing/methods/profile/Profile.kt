/*
 * Profile record: a lateinit id and its plans, empty by default.
 */
package nexus.billing.methods.profile

import nexus.core.methods.NetworkObject

open class Profile: NetworkObject() {
    lateinit var id: String
    var plans: Array<ProfilePlan> = arrayOf()
}
