/*
 * Three kinds of change: creation, update and deletion, in that declared order.
 */
package nexus.core.controllers

enum class TaskChangeType { CREATE, UPDATE, DELETE }
