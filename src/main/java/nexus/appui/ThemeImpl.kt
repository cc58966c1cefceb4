/*
 * Abstract contract for a theme provider. It keeps separate string-keyed color tables for light,
 * dark and blue palettes and requires subclasses to fill them and to resolve colors and activity
 * style ids.
 */
package nexus.appui

import androidx.appcompat.app.AppCompatActivity

abstract class ThemeImpl {
    protected val lightColors = HashMap<String, Int>()
    protected val darkColors = HashMap<String, Int>()
    protected val blueColors = HashMap<String, Int>()

    abstract fun currentTheme(): Themes
    abstract fun showingTheme(): Themes
    abstract fun isDark(): Boolean
    abstract fun getAppThemes(): ArrayList<AppTheme>
    abstract fun getColor(key: String): Int

    abstract fun getColor(theme: Themes, key: String): Int
    abstract fun getStyleId(activity: AppCompatActivity, actionBar: Boolean): Int?

    abstract fun fillDefault()
    abstract fun fillDark()
    abstract fun fillBlue()


}
