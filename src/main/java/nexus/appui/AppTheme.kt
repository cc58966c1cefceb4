/*
 * Pairs a Themes value with an Int name, both mutable fields.
 */
package nexus.appui

class AppTheme(@JvmField var theme: Themes, @JvmField var name: Int) {
    fun getTheme(): Themes = theme
    fun getName(): Int = name
}
