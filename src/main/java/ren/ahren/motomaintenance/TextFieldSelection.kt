/*
 * Keeps a Compose text field's caret and selection consistent when its String value is replaced
 * from outside. resolveNeumorphicTextFieldValue picks the displayed TextFieldValue from the
 * remembered value and the incoming text. NeumorphicTextField holds that remembered value and
 * forwards only text edits to its caller.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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
    // A new, unconsumed signal forces the caret to the end. The signal is compared by equality, so
    // the caller must change it to request this again.
    if (caretAtEndSignal != null && caretAtEndSignal != consumedCaretAtEndSignal) {
        return textFieldValueWithCaretAtEnd(incomingText)
    }
    if (current.text == incomingText) {
        return current
    }
    // A change in length, such as typing or deleting, drops the old selection. For example, "ab"
    // becoming "abc" puts the caret at 3.
    if (current.text.length != incomingText.length) {
        return textFieldValueWithCaretAtEnd(incomingText)
    }
    // Text of the same length but different content keeps the old range, clamped to the new length
    // as a guard.
    val selectionStart = current.selection.start.coerceIn(0, incomingText.length)
    val selectionEnd = current.selection.end.coerceIn(0, incomingText.length)
    return TextFieldValue(
        text = incomingText,
        selection = TextRange(selectionStart, selectionEnd)
    )
}

/**
 * A single-line text field over a String [value]. The caret and selection are kept across
 * recompositions through resolveNeumorphicTextFieldValue, and [onValueChange] runs only when the
 * text changes.
 */
@Composable
internal fun NeumorphicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    var fieldValue by remember { mutableStateOf(textFieldValueWithCaretAtEnd(value)) }
    val shown = resolveNeumorphicTextFieldValue(
        current = fieldValue,
        incomingText = value,
        caretAtEndSignal = null,
        consumedCaretAtEndSignal = null,
    )
    OutlinedTextField(
        value = shown,
        onValueChange = { next ->
            fieldValue = next
            if (next.text != value) onValueChange(next.text)
        },
        label = { Text(label) },
        keyboardOptions = keyboardOptions,
        singleLine = true,
        modifier = modifier,
    )
}
