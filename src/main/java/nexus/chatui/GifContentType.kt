/*
 * Holds the GIF filter levels, and all builds a new list, off through high, on every read.
 */
package nexus.chatui

object GifContentType {
    const val LOW = "low"
    const val MEDIUM = "medium"
    const val HIGH = "high"
    const val OFF = "off"

    @JvmStatic
    val all: List<String>
        get() = mutableListOf<String>().apply {
            add(OFF)
            add(LOW)
            add(MEDIUM)
            add(HIGH)
        }
}
