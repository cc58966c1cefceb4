/*
 * Holds one menu entry: a label plus optional data, an image resource and a checked flag.
 */
package nexus.appui.ui

class SelectMenuItem(
    var name: String,
    var data: String? = null,
    var resImg: Int? = null, var check: Boolean = false
) {
    constructor(name: String, resImg: Int) : this(name, null, resImg, false) {}
    constructor(name: String) : this(name, null, null, false) {}
}
