/*
 * Lists two causes for a logout: the session was removed, or the account was deleted.
 */
package us.jalrelin.app

public enum class LogoutReason {

    SESSION_REMOVED,
    ACCOUNT_DELETED
}
