/*
 * Drives CoroutineBody, which the tests build with an integer kind and call as a one-argument
 * suspend function, through each kind they cover: snapshot apply loops, snapshot flows,
 * lock-guarded publishing, interaction emits, scrolling under a MutatorMutex, drags, press
 * handlers and job waits. body sets input before any call. Each test runs under runBlocking with a
 * five-second timeout, so a body that never resumes fails instead of hanging.
 */
package app.coroutine

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import app.jobs.Key
import kotlin.coroutines.Continuation
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.*
import org.junit.Test

class CoroutineBodyTest {
    /**
     * The argument passed at the call depends on the kind: null, a scope, a value or an event.
     */
    private fun body(kind: Int, source: Any?, owner: Any?, input: Any? = null) =
        CoroutineBody(kind, source, owner).also { it.input = input } as suspend (Any?) -> Any?

    private fun run(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(5000, block) }

    /**
     * Each call returns a new ScrollScope that reports every pixel as consumed, so the tests
     * compare these scopes by identity.
     */
    private fun scroll() = object : ScrollScope {
        override fun scrollBy(pixels: Float) = pixels
    }

    @Test fun applyLoopAdvancesGlobalSnapshotPerSignal() = run {
        val state = mutableStateOf(0)
        val applied = Channel<Set<Any>>(Channel.UNLIMITED)
        val handle = Snapshot.registerApplyObserver { changed, _ -> applied.trySend(changed) }
        val signals = Channel<Any?>()
        launch { body(0, null, signals)(null) }
        // The flag is set by hand; the assertion expects the body to clear it once it has applied.
        SnapshotSignal.sent.set(true)
        state.value = 1
        // One signal should make the loop apply the global snapshot, so the apply observer sees
        // state among the changed objects.
        signals.send(Unit)
        assertTrue(state in applied.receive() && !SnapshotSignal.sent.get())
        // Closing the channel lets the launched loop end, and with it runBlocking.
        signals.close()
        handle.dispose()
    }

    @Test fun snapshotFlowsHandEachValueOn() = run {
        val state = mutableStateOf<Any?>(1)
        val got = Channel<Any?>(Channel.UNLIMITED)
        val sink = FlowCollector<Any?> { got.send(it) }
        launch { body(1, state, sink)(this) }
        // Kinds 1 and 5 share one state and one sink, so each value arrives twice.
        launch { body(5, state, sink)(this) }
        assertEquals(listOf(1, 1), listOf(got.receive(), got.receive()))
        // withMutableSnapshot applies on exit, and that is what lets both flows see 2.
        Snapshot.withMutableSnapshot { state.value = 2 }
        assertEquals(listOf(2, 2), listOf(got.receive(), got.receive()))
        // The flows never finish on their own, so the test cancels them in order to return.
        coroutineContext.cancelChildren()
    }

    @Test fun registersThenPublishesStateToWaiterUnderLock() = run {
        // The mutex starts locked, so the body blocks until unlock, and the registry entry can be
        // checked in between.
        val mutex = Mutex(true)
        val node = Node(Lock(mutex), "callback", mutableStateOf(7))
        val waited = CompletableDeferred<Any?>()
        node.waiter = Continuation(coroutineContext) { waited.complete(it.getOrNull()) }
        val job = launch { body(2, null, node)(null) }
        yield()
        assertEquals(Triple(node, Key.value, "callback"), Key.registry.value.last())
        assertNull(node.current)
        mutex.unlock()
        job.join()
        // After unlock, the body has published 7 to current and to the waiter, cleared the waiter
        // and released the mutex.
        assertEquals(listOf(7, 7, null, false), listOf(node.current, waited.await(), node.waiter, mutex.isLocked))
    }

    @Test fun emitsInteractionThenDisposesHandle() = run {
        val source = MutableInteractionSource()
        val press = PressInteraction.Press(Offset.Zero)
        var disposed = 0
        for (kind in 3..4) {
            // UNDISPATCHED subscribes at once, so the body's emit is not lost on the shared flow,
            // which keeps no replay.
            val seen = async(start = CoroutineStart.UNDISPATCHED) { source.interactions.first() }
            body(kind, press, DisposableHandle { disposed++ }, source)(null)
            assertSame(press, seen.await())
        }
        // Kinds 3 and 4 each dispose the handle once.
        assertEquals(2, disposed)
    }

    @Test fun scrollRunsInsideMutatorMutexWithActiveFlag() = run {
        val active = mutableStateOf(false)
        val scroll = scroll()
        val mutex = MutatorMutex()
        val release = CompletableDeferred<Unit>()
        var inside = false
        // The block must see the ScrollingState's scope as receiver, the active flag set, and the
        // mutex held, which makes tryMutate fail.
        val block: suspend ScrollScope.() -> Unit = {
            inside = this === scroll && active.value && !mutex.tryMutate {}
            release.await()
        }
        val job = launch { body(7, MutatePriority.Default, block, ScrollingState(active, mutex, scroll))(null) }
        yield()
        assertTrue(inside)
        release.complete(Unit)
        job.join()
        // Afterwards the flag is cleared and the mutex is free again.
        assertFalse(active.value)
        assertTrue(mutex.tryMutate {})
    }

    @Test fun dragWrapsItemThenStoresEventAndRunsBlock() = run {
        val sink = Sink(null, "old")
        val event = scroll()
        var ran: Any? = null
        val block: suspend (Any) -> Unit = { yield(); ran = it }
        // The runner calls the wrapper it is handed with a ScrollScope, then runs kind 9 with the
        // event.
        val runner: suspend (Any?) -> Unit = {
            (it as (ScrollScope) -> Unit)(scroll())
            body(9, sink, block)(event)
        }
        body(8, runner, sink)("new")
        // ran is "new", not "old", so the value given to kind 8 reaches block through sink, and
        // kind 9 stored the event.
        assertEquals("new" to event, ran to sink.event)
    }

    @Test fun pressHandlerGetsPositionFromPackedOffset() = run {
        val press = object : PressGestureScope, Density by Density(1f) {
            override suspend fun awaitRelease() {}
            override suspend fun tryAwaitRelease() = true
        }
        var got: Any? = null
        val handler: suspend PressGestureScope.(Offset) -> Unit = { yield(); got = it to this }
        // packedValue holds both floats in one Long; the handler must get the unpacked Offset,
        // with the press scope as receiver.
        body(10, press, PressPosition(Offset(3f, 4f).packedValue), handler)(null)
        assertEquals(Offset(3f, 4f) to press, got)
    }

    @Test fun waitsForJobThenRunsBlock() = run {
        val job = Job()
        var ran: Any? = null
        val block: suspend CoroutineScope.() -> Unit = { ran = this }
        val waiting = launch { body(11, job, block)(this) }
        yield()
        // After one yield the body is still waiting on the incomplete job, so the block has not
        // run.
        assertNull(ran)
        job.complete()
        waiting.join()
        assertNotNull(ran)
    }
}
