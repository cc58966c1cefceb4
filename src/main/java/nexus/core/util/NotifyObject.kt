/*
 * Holds a mutable value together with a mutable NotifyType tag.
 */
package nexus.core.util

class NotifyObject<T>(var type: NotifyType, var value:T)
