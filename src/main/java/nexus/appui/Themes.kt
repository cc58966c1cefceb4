/*
 * Enumerates the selectable theme modes, including System and Custom.
 */
package nexus.appui

enum class Themes {
    Light,
    System,
    Dark,
    Blue,
    Custom
}
