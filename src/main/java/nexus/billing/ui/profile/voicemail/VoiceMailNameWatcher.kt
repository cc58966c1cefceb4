/*
 * Keeps a save button enabled only while the text, once trimmed, still has at least one character
 * above a space. The before and after callbacks do nothing.
 */
package nexus.billing.ui.profile.voicemail

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

/**
 * With a null button, every callback has no effect.
 */
class VoiceMailNameWatcher(private val saveBtn: Button?) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Saving is only allowed once the name has visible characters
        saveBtn?.isEnabled = s.toString().trim { it <= ' ' }.isNotEmpty()
    }

    override fun afterTextChanged(s: Editable) {
    }
}
