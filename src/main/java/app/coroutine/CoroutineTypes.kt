@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

typealias Scope = ReceiveChannel<Any?>
typealias ScopeCursor = ChannelIterator<Any?>
typealias Holder = State<Any?>
typealias Source = State<Any?>
typealias Owner = MutableInteractionSource
typealias Handle = DisposableHandle
typealias Task = CoroutineScope
typealias Event = ScrollScope
typealias Gate = MutatePriority
typealias Runner = Function2<Any?, Continuation<Any?>, Any?>
typealias Item = Any
typealias Msg = PressGestureScope
// The press position handed to the press handler.
typealias Delay = Offset
typealias Factory = Job

fun ScopeCursor(channel: Scope) = channel.iterator()

object SnapshotSignal {
    val sent = AtomicBoolean()
}

object Snapshots {
    val lock get() = androidx.compose.runtime.snapshots.lock
    val global get() = Snapshot.global { Snapshot.current } as MutableSnapshot
    fun advance() = Snapshot.sendApplyNotifications()
}

class Lock(private val mutex: Mutex) {
    fun lock(cont: Continuation<Any?>) = start(cont) { mutex.lock() }
    fun unlock(owner: Any?) = mutex.unlock(owner)
}

class Node(val lock: Lock, val callback: Any?, val state: State<Any?>) {
    var current: Any? = null
    var waiter: Continuation<Any?>? = null
}

class Lock2(val active: MutableState<Boolean>, val ref: MutatorMutex, val timeout: ScrollScope)

fun MutableState<Boolean>.setValue(value: Boolean) {
    this.value = value
}

class Sink(var event: Event?, var item: Item)

class Timeout(val value: Long)

fun start(cont: Continuation<Any?>, block: suspend () -> Any?) = block.startCoroutineUninterceptedOrReturn(cont)

fun ScopeCursor.hasNext(cont: Continuation<Any?>) = start(cont) { hasNext() }

fun Flow<Any?>.collect(collector: FlowCollector<Any?>, cont: Continuation<Any?>) = start(cont) { collect(collector) }

fun Owner.attach(value: Any?, cont: Continuation<Any?>) = start(cont) { emit(value as Interaction) }

fun Factory.join(cont: Continuation<Any?>) = start(cont) { join() }
