/*
 * Client platform names, where toString returns the wire string: lowercase except MACOS, which
 * yields "macOS".
 */
package nexus.core.methods

enum class Platforms(var value: String) {
    ANDROID("android"),
    IOS("ios"),
    WINDOWS("windows"),
    MACOS("macOS"),
    LINUX("linux"),
    WEB("web"),
    BOT("bot"),
    UNKNOWN("unknown");

    override fun toString(): String {
        return this.value
    }
}
