package ren.ahren.motomaintenance

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

fun textFieldValueWithCaretAtEnd(text: String): TextFieldValue =
    TextFieldValue(text = text, selection = TextRange(text.length))

fun resolveNeumorphicTextFieldValue(
    current: TextFieldValue,
    incomingText: String,
    caretAtEndSignal: Any?,
    consumedCaretAtEndSignal: Any?
): TextFieldValue {
    // A new, unconsumed signal moves the caret to the end even for unchanged text.
    if (caretAtEndSignal != null && caretAtEndSignal != consumedCaretAtEndSignal) {
        return textFieldValueWithCaretAtEnd(incomingText)
    }
    if (current.text == incomingText) {
        return current
    }
    // Length changed, e.g. "ab" to "abc": the caret goes to the end (3).
    if (current.text.length != incomingText.length) {
        return textFieldValueWithCaretAtEnd(incomingText)
    }
    // Same length: keep the old selection, clamped to the text.
    val selectionStart = current.selection.start.coerceIn(0, incomingText.length)
    val selectionEnd = current.selection.end.coerceIn(0, incomingText.length)
    return TextFieldValue(
        text = incomingText,
        selection = TextRange(selectionStart, selectionEnd)
    )
}
