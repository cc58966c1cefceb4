/*
 * Three change kinds, Create, Update and Delete, used to tag NotifyObject values.
 */
package nexus.core.util

enum class NotifyType {
    Create,
    Update,
    Delete
}
