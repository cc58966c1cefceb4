/*
 * Three mutable message flags, each false unless set at construction.
 */
package nexus.chatui.widgets.messageview

class MessageParams(
    var fromMe : Boolean = false,
    var lastIsThis: Boolean = false,
    var isLast : Boolean = false){

}
