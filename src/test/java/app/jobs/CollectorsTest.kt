/*
 * Exercises MergedCollector and FilterCollector, FlowCollector types picked by a trailing integer
 * kind, against real Compose, paging and coroutine classes under Robolectric. The Suppress
 * annotation lets the tests reach Compose internals such as LegacyTextFieldState and TextDelegate.
 * none builds a JDK proxy that returns null from every call, for interfaces the tests must pass in
 * but do not check.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.jobs

import androidx.compose.foundation.interaction.*
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextDelegate
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.RecomposeScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.Density
import androidx.paging.GenerationalViewportHint
import androidx.paging.ViewportHint
import java.lang.reflect.Proxy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    private inline fun <reified T> none(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    private fun run(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(5000, block) }

    @Test fun latestValueCancelsThePreviousTransform() = run {
        val ref = Ref.ObjectRef<Any?>()
        val got = mutableListOf<Any?>()
        // The transform emits and then suspends until it is cancelled, so "end" appears only when
        // a later value cancels it.
        val transform: suspend FlowCollector<Any?>.(Any?) -> Unit = { try { emit(it); awaitCancellation() } finally { got += "end" } }
        // ref receives the running job, which the test cancels at the end because the last
        // transform never finishes.
        val collector = MergedCollector(ref, this, transform, FlowCollector<Any?> { got += it }, 0)
        collector.emit(1)
        collector.emit(2)
        // The order 1, "end", 2 shows that the first transform was cancelled and finished before
        // the second one emitted.
        assertEquals(listOf(1, "end", 2), got)
        (ref.element as Job).cancel()
    }

    @Test fun focusStartsAndBlurEndsTheInputSession() = run {
        val delegate =
            TextDelegate(AnnotatedString(""), TextStyle.Default, density = Density(1f), fontFamilyResolver = none())
        val state = LegacyTextFieldState(delegate, none<RecomposeScope>(), null)
        val service = TextInputService(none<PlatformTextInputService>())
        val collector = MergedCollector(state, service, TextFieldSelectionManager(), ImeOptions.Default, 1)
        collector.emit(true)
        // Without focus, an emit of true opens no session.
        assertNull(state.inputSession)
        state.hasFocus = true
        collector.emit(true)
        val session = state.inputSession!!
        assertTrue(session.isOpen)
        // An emit of false closes the open session and removes it from the state.
        collector.emit(false)
        assertNull(state.inputSession)
        assertFalse(session.isOpen)
    }

    @Test fun interactionsDriveTheIndicationFlags() = run {
        val source = MutableInteractionSource()
        val node = IndicationNode()
        val job = launch { source.interactions.collect(MergedCollector(Ref.IntRef(), Ref.IntRef(), Ref.IntRef(), node, 2)) }
        // The yield lets collect subscribe before the emits, since the source keeps no earlier
        // values.
        yield()
        val press = PressInteraction.Press(Offset.Zero)
        val hover = HoverInteraction.Enter()
        for (i in listOf(press, press, PressInteraction.Release(press), hover, FocusInteraction.Focus())) source.emit(i)
        yield()
        // Two presses and one release still leave isPressed true, so presses are tracked one by
        // one, not as a single on/off flag.
        assertTrue(node.isPressed && node.isHovered && node.isFocused)
        source.emit(PressInteraction.Cancel(press))
        source.emit(HoverInteraction.Exit(hover))
        yield()
        // Cancel ends the second press and Exit ends the hover; focus got no end event, so it
        // stays set.
        assertTrue(!node.isPressed && !node.isHovered && node.isFocused)
        job.cancel()
    }

    @Test fun filterWrapAndIndexedSend() = run {
        val got = mutableListOf<Any?>()
        val sink = FlowCollector<Any?> { got += it }
        fun item(i: Int) = object : LazyListItemInfo {
            override val index = i
            override val key = i
            override val offset = 0
            override val size = 0
        }
        val seen = listOf(item(1), item(2))
        FilterCollector(3, 0, sink).emit(seen)
        // Only one of these two kind-0 emits reaches the sink, as the expected list shows.
        FilterCollector(2, 0, sink).emit(seen)
        val hint = ViewportHint.Access(0, 0, 1, 1, 0, 0)
        // Kind 1 wraps the hint, with the first argument as its generation.
        FilterCollector(7, 1, sink).emit(hint)
        assertEquals(listOf(seen, GenerationalViewportHint(7, hint)), got)
        val channel = Channel<Any?>()
        // Kind 2 sends the value to a channel, indexed by the first argument. The channel is a
        // rendezvous, so the emit waits for receive, which is why it runs in a launch.
        launch { FilterCollector(4, 2, channel).emit("x") }
        assertEquals(IndexedValue(4, "x"), channel.receive())
    }
}
