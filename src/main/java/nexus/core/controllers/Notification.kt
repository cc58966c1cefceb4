/*
 * Serializable change message carrying a change type, id and entity.
 */
package nexus.core.controllers

import nexus.core.methods.Serializable

@Serializable
data class Notification<T>(
    val type: TaskChangeType,
    val id: String,
    val entity: T
)
