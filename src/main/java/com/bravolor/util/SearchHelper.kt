/*
 * All behaviour is installed in the constructor: the clear button's starting visibility, a text
 * watcher, a search-key handler and a clear click. The enabled flag mutes only the listener; the
 * clear button follows the text either way.
 */
package com.bravolor.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * Wires a search field and its clear button to a listener. The clear button shows while the
 * field has text. While disabled, text changes reach no callback (for programmatic resets).
 */
class SearchHelper(private val editText: EditText, private val clearButton: View, private val listener: SearchListener) {

    interface SearchListener {
        fun onTextChanged(charSequence: CharSequence?)
        fun onClear()
        fun onSearch(s: String?)
    }

    private var enabled = true

    init {
        clearButton.visibility = if (editText.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                clearButton.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Visibility is set before this check, so the button stays in step with the text
                // even while disabled.
                if (!enabled) return
                listener.onTextChanged(s)
                // Emptying the field, by hand or with the clear button, ends the search.
                if (s.isNullOrEmpty()) listener.onClear()
            }
        })
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                listener.onSearch(editText.text.toString())
                true
            } else false
        }
        // Clearing goes through the watcher like typing: the button hides, and when enabled the
        // listener gets onTextChanged and then onClear.
        clearButton.setOnClickListener { editText.setText("") }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
