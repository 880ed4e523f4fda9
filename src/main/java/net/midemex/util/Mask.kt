package net.midemex.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object Mask {

    /**
     * Formats the digits typed in editText with a pattern where '#' takes one digit
     * ("###.###.###-##"). A separator is written only when a digit follows it, so deleting works.
     */
    fun mask(mask: String, editText: EditText): TextWatcher {
        return object : TextWatcher {
            var isUpdating = false

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The setText below calls back here; that pass must not format again
                if (isUpdating) {
                    isUpdating = false
                    return
                }
                val digits = s.toString().filter { it.isDigit() }
                val masked = StringBuilder()
                var i = 0
                for (m in mask) {
                    if (i >= digits.length) break
                    if (m == '#') masked.append(digits[i++]) else masked.append(m)
                }
                isUpdating = true
                editText.setText(masked)
                editText.setSelection(masked.length)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        }
    }
}
