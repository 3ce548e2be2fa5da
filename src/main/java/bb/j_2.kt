@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package bb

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
 * Handles one of three emitted-value cases chosen by j; k, l, m and n are cast to a different type
 * in each case.
 */
class j_2(
    @JvmField val k: Any?,
    @JvmField val l: Any?,
    @JvmField val m: Any?,
    @JvmField val n: Any?,
    @JvmField val j: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (j) {
            0 -> {
                // Cancel the collector started for the previous value and wait for it before starting a new one
                ((k as Ref.ObjectRef<*>).element as Job?)?.let { job ->
                    job.cancel(ChildCancelledException())
                    job.join()
                }
                (k as Ref.ObjectRef<Any?>).element = (l as CoroutineScope).launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = bb.h(m as k, n as FlowCollector<Any?>, value, null)
                )
            }
            1 -> {
                // Both a true value and a true hasFocus are needed; either one being false takes the
                // else branch.
                if (value as Boolean && (k as LegacyTextFieldState).hasFocus) {
                    startInputSession(
                        l as TextInputService,
                        k as LegacyTextFieldState,
                        (m as TextFieldSelectionManager).value,
                        n as ImeOptions,
                        (m as TextFieldSelectionManager).offsetMapping
                    )
                } else {
                    endInputSession(k as LegacyTextFieldState)
                }
            }
            else -> {
                // The value must be an Interaction; any other type throws ClassCastException.
                val event = value as Interaction
                // Each start event adds one to its counter and its end event removes one. Both
                // Release and Cancel end what Press started. Other subtypes change no counter.
                if (event is PressInteraction.Press) {
                    (k as Ref.IntRef).element++
                } else if (event is PressInteraction.Release) {
                    (k as Ref.IntRef).element--
                } else if (event is PressInteraction.Cancel) {
                    (k as Ref.IntRef).element--
                } else if (event is HoverInteraction.Enter) {
                    (l as Ref.IntRef).element++
                } else if (event is HoverInteraction.Exit) {
                    (l as Ref.IntRef).element--
                } else if (event is FocusInteraction.Focus) {
                    (m as Ref.IntRef).element++
                } else if (event is FocusInteraction.Unfocus) {
                    (m as Ref.IntRef).element--
                }
                // A state stays active while its counter is above zero, so two overlapping starts
                // keep it active until both have ended.
                val pressed = (k as Ref.IntRef).element > 0
                val hovered = (l as Ref.IntRef).element > 0
                val focused = (m as Ref.IntRef).element > 0
                val collectorState = n as IndicationNode
                var changed = false
                if (collectorState.isPressed != pressed) {
                    collectorState.isPressed = pressed
                    changed = true
                }
                if (collectorState.isHovered != hovered) {
                    collectorState.isHovered = hovered
                    changed = true
                }
                if (collectorState.isFocused != focused) {
                    collectorState.isFocused = focused
                    changed = true
                }
                // The node is redrawn only when at least one flag flipped, so events with no net effect
                // send no update.
                if (changed) {
                    collectorState.invalidateDraw()
                }
            }
        }
        return Unit
    }
}
