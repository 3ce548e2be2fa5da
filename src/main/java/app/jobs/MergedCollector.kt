/*
 * One FlowCollector whose emit does one of three unrelated jobs, chosen by kind. Kind 0 keeps at
 * most one child job per emitted value, replacing the previous one. Kind 1 opens or closes the
 * text input session from a Boolean. Any other kind keeps press, hover and focus counters and
 * pushes their result into an IndicationNode. The fields are mutable holders such as Ref objects
 * and the node, shared with whoever built the collector, so the counters and the job reference
 * carry over from one emit to the next.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.jobs

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextInputService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChildCancelledException
import kotlinx.coroutines.launch

/**
 * Handles one of three emitted-value cases chosen by kind; first, second, third and fourth are cast
 * to a different type in each case.
 */
class MergedCollector(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // Here first is a Ref holding the running Job or null, second the scope to launch in,
            // third the transform and fourth the collector it writes to. The UNDISPATCHED start
            // runs the transform on this thread up to its first suspension before launch returns,
            // and only then is the new job stored.
            0 -> {
                // Cancel the collector started for the previous value and wait for it before starting a new one
                ((first as Ref.ObjectRef<*>).element as Job?)?.let { job ->
                    job.cancel(ChildCancelledException())
                    // The first value finds null and skips this wait; a transform that does not
                    // react to cancellation holds up the next value until it returns.
                    job.join()
                }
                (first as Ref.ObjectRef<Any?>).element = (second as CoroutineScope).launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = transformBlock(third as suspend FlowCollector<Any?>.(Any?) -> Unit, fourth as FlowCollector<Any?>, value, null)
                )
            }
            // Here first is the text field state, second the input service, third the selection
            // manager that supplies the current value and offset mapping, and fourth the IME
            // options; a value that is not a Boolean throws.
            1 -> {
                // Both a true value and a true hasFocus are needed; either one being false takes the
                // else branch.
                if (value as Boolean && (first as LegacyTextFieldState).hasFocus) {
                    startInputSession(
                        second as TextInputService,
                        first as LegacyTextFieldState,
                        (third as TextFieldSelectionManager).value,
                        fourth as ImeOptions,
                        (third as TextFieldSelectionManager).offsetMapping
                    )
                } else {
                    endInputSession(first as LegacyTextFieldState)
                }
            }
            else -> {
                // The value must be an Interaction; any other type throws ClassCastException.
                val event = value as Interaction
                // Each start event adds one to its counter and its end event removes one. Both
                // Release and Cancel end what Press started. Other subtypes change no counter.
                if (event is PressInteraction.Press) {
                    (first as Ref.IntRef).element++
                } else if (event is PressInteraction.Release) {
                    (first as Ref.IntRef).element--
                } else if (event is PressInteraction.Cancel) {
                    (first as Ref.IntRef).element--
                } else if (event is HoverInteraction.Enter) {
                    (second as Ref.IntRef).element++
                } else if (event is HoverInteraction.Exit) {
                    (second as Ref.IntRef).element--
                } else if (event is FocusInteraction.Focus) {
                    (third as Ref.IntRef).element++
                } else if (event is FocusInteraction.Unfocus) {
                    (third as Ref.IntRef).element--
                }
                // A state stays active while its counter is above zero, so two overlapping starts
                // keep it active until both have ended.
                val pressed = (first as Ref.IntRef).element > 0
                val hovered = (second as Ref.IntRef).element > 0
                val focused = (third as Ref.IntRef).element > 0
                // Here first, second and third are the press, hover and focus counters. Example:
                // an Exit with no earlier Enter drops hover to -1, so the next Enter only brings
                // it back to 0 and hovered stays false.
                val node = fourth as IndicationNode
                var changed = false
                if (node.isPressed != pressed) {
                    node.isPressed = pressed
                    changed = true
                }
                if (node.isHovered != hovered) {
                    node.isHovered = hovered
                    changed = true
                }
                if (node.isFocused != focused) {
                    node.isFocused = focused
                    changed = true
                }
                // The node is redrawn only when at least one flag flipped, so events with no net effect
                // send no update.
                if (changed) {
                    node.invalidateDraw()
                }
            }
        }
        return Unit
    }
}
