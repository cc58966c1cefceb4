package nexus.appui

/**
 * Both fields are mutable; name holds an Int, not a String.
 */
class AppTheme(var theme: Themes, var name: Int)
