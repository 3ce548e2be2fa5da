/*
 * Helpers for the text field's input session, plus a draw modifier for interaction highlights.
 * startInputSession stores on the state the session that TextFieldDelegate opens, and
 * endInputSession closes that stored session and clears the field, so both must be given the same
 * LegacyTextFieldState. IndicationNode draws its content first and then, while any of its three
 * flags is set, draws a translucent black rectangle over it; whoever flips the flags must also
 * request the redraw.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.jobs

import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextFieldDelegate
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

fun transformBlock(transform: suspend FlowCollector<Any?>.(Any?) -> Unit, collector: FlowCollector<Any?>, value: Any?, completion: Continuation<Any?>?):
    suspend CoroutineScope.() -> Unit = { collector.transform(value) }

internal fun startInputSession(
    service: TextInputService,
    state: LegacyTextFieldState,
    value: TextFieldValue,
    imeOptions: ImeOptions,
    offsetMapping: OffsetMapping
) {
    state.inputSession = TextFieldDelegate.restartInput(
        service, value, state.processor, imeOptions, state.onValueChange, state.onImeActionPerformed
    )
}

internal fun endInputSession(state: LegacyTextFieldState) {
    state.inputSession?.let { TextFieldDelegate.onBlur(it, state.processor, state.onValueChange) }
    // Cleared even when no session was open, so a second call finds null and does nothing.
    state.inputSession = null
}

class IndicationNode : Modifier.Node(), DrawModifierNode {
    var isPressed = false
    var isHovered = false
    var isFocused = false

    override fun ContentDrawScope.draw() {
        drawContent()
        if (isPressed || isHovered || isFocused) drawRect(Color.Black.copy(alpha = 0.1f))
    }
}
