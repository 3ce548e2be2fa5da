/*
 * Adapters that let untyped values plug into coroutine and Compose APIs. StateReader reads a
 * State's current value each time it is called. ScopedTask builds a coroutine body that runs a
 * scroll block under a MutatorMutex. Wrap copies a scroll scope and an item into a Sink. Key holds
 * one lazily created Registry shared by every caller, plus a fixed marker object.
 */
package app.jobs

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.State
import app.coroutine.Node
import app.coroutine.Sink
import app.coroutine.start
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class StateReader(private val source: State<Any?>, kind: Int) : () -> Any? {
    override fun invoke() = source.value
}

// Step and Forward hand each value on to their owner, a collector.
class Step(value: Any?, holder: State<Any?>, owner: Any?, kind: Int) : FlowCollector<Any?> by owner as FlowCollector<Any?>

/**
 * The cast of owner runs at construction, so an owner that is not a collector fails there with
 * ClassCastException rather than at emit.
 */
class Forward(kind: Int, owner: Any?, scope: CoroutineScope, flag: Boolean) : FlowCollector<Any?> by owner as FlowCollector<Any?>

object Key {
    val registry = lazy { Registry() }
    val value = Any()
}

class Registry : ArrayList<Triple<Node, Any?, Any?>>() {
    fun register(node: Node, key: Any?, callback: Any?) = add(Triple(node, key, callback))
}

fun ScopedTask(
    priority: MutatePriority,
    mutex: MutatorMutex,
    body: Any?,
    scrollScope: ScrollScope,
    completion: Continuation<Any?>?
): suspend CoroutineScope.() -> Any? = { mutex.mutateWith(scrollScope, priority, body as suspend ScrollScope.() -> Any?) }

fun coroutineScope(task: suspend CoroutineScope.() -> Any?, cont: Continuation<Any?>) =
    start(cont) { kotlinx.coroutines.coroutineScope(task) }

class Wrap(kind: Int, private val item: Any, private val sink: Sink) : (ScrollScope) -> Unit {
    override fun invoke(event: ScrollScope) {
        sink.event = event
        sink.item = item
    }
}
