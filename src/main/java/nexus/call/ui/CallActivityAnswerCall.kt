/*
 * Answers the activity's current call through its call object, passing true then false.
 */
package nexus.call.ui

suspend fun answerCall(activity: CallActivity) {
    with(activity) {
        callObject.answer(true, false)
    }
}
