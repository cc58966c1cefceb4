/*
 * Four bubble values: NOT_ANGLE, START, MIDDLE and END.
 */
package nexus.chatui.widgets.messageview

enum class Bubble {
    NOT_ANGLE, START, MIDDLE, END
}
