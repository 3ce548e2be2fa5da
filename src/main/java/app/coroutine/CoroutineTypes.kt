/*
 * Bridges library suspend calls to code that holds a plain Continuation. start runs a suspend
 * block without dispatch on the given continuation and returns either its result or the coroutine
 * suspension marker. Lock.lock, hasNext, collect, emit and join each send one library call through
 * start. The other types only carry values: Node pairs a Lock and a State with slots for a current
 * value and a waiting continuation, and Sink is filled in by whoever holds it. The file-level
 * suppression lets this code reference library members that are not public.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

object SnapshotSignal {
    val sent = AtomicBoolean()
}

object Snapshots {
    /**
     * Re-evaluated on every read; the cast throws ClassCastException if the returned snapshot is
     * not a MutableSnapshot.
     */
    val global get() = Snapshot.global { Snapshot.current } as MutableSnapshot
}

class Lock(private val mutex: Mutex) {
    /**
     * Returns the lock result at once when the mutex is free; otherwise it returns the suspension
     * marker, and cont is resumed once the lock is taken.
     */
    fun lock(cont: Continuation<Any?>) = start(cont) { mutex.lock() }
    fun unlock(owner: Any?) = mutex.unlock(owner)
}

class Node(val lock: Lock, val callback: Any?, val state: State<Any?>) {
    var current: Any? = null
    var waiter: Continuation<Any?>? = null
}

/** The parts of a scrollable state that a scroll uses: its scrolling flag, its mutex and its scroll scope. */
class ScrollingState(val active: MutableState<Boolean>, val mutex: MutatorMutex, val scrollScope: ScrollScope)

fun MutableState<Boolean>.setValue(value: Boolean) {
    this.value = value
}

class Sink(var event: ScrollScope?, var item: Any)

/** A press position, packed into a Long as an Offset holds it. */
class PressPosition(val value: Long)

fun start(cont: Continuation<Any?>, block: suspend () -> Any?) = block.startCoroutineUninterceptedOrReturn(cont)

fun ChannelIterator<Any?>.hasNext(cont: Continuation<Any?>) = start(cont) { hasNext() }

fun Flow<Any?>.collect(collector: FlowCollector<Any?>, cont: Continuation<Any?>) = start(cont) { collect(collector) }

fun MutableInteractionSource.emit(value: Any?, cont: Continuation<Any?>) = start(cont) { emit(value as Interaction) }

fun Job.join(cont: Continuation<Any?>) = start(cont) { join() }
