/*
 * Function object that turns an EditText into a String of its current text.
 */
package us.jalrelin.app.ui.login

import android.widget.EditText

/** Returns the [EditText.getText()].toString */
internal object EditTextTextGetter : (EditText) -> CharSequence {
    override fun invoke(it: EditText): CharSequence {
        return it.text.toString()
    }
}
