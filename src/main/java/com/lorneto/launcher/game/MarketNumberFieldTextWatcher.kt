/*
 * Passes the full text to onChange after every edit and ignores the earlier change callbacks.
 */
package com.lorneto.launcher.game

import android.text.Editable
import android.text.TextWatcher

class MarketNumberFieldTextWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(text: Editable?) {
        // A null Editable reaches onChange as an empty string.
        onChange(text?.toString().orEmpty())
    }
}
