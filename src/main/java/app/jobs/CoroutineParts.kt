package app.jobs

import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.snapshotFlow
import app.coroutine.Event
import app.coroutine.Gate
import app.coroutine.Holder
import app.coroutine.Item
import app.coroutine.Node
import app.coroutine.Sink
import app.coroutine.Source
import app.coroutine.Task
import app.coroutine.start
import kotlin.coroutines.Continuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

object Flows {
    fun observe(block: () -> Any?) = snapshotFlow(block)
}

class Collect(kind: Int, private val holder: Holder) : () -> Any? {
    override fun invoke() = holder.value
}

class StateReader(private val source: Source, kind: Int) : () -> Any? {
    override fun invoke() = source.value
}

// Step and Forward hand each value on to their owner, a collector.
class Step(value: Any?, holder: Holder, owner: Any?, kind: Int) : FlowCollector<Any?> by owner as FlowCollector<Any?>

class Forward(kind: Int, owner: Any?, scope: Task, flag: Boolean) : FlowCollector<Any?> by owner as FlowCollector<Any?>

object Key {
    val registry = lazy { Registry() }
    val value = Any()
}

class Registry : ArrayList<Triple<Node, Any?, Any?>>() {
    fun register(node: Node, key: Any?, callback: Any?) = add(Triple(node, key, callback))
}

fun ScopedTask(
    gate: Gate,
    ref: MutatorMutex,
    body: Any?,
    timeout: Event,
    completion: Continuation<Any?>?
): suspend Task.() -> Any? = { ref.mutateWith(timeout, gate, body as suspend Event.() -> Any?) }

object Run {
    fun inScope(task: suspend Task.() -> Any?, cont: Continuation<Any?>) = start(cont) { coroutineScope(task) }
}

class Wrap(kind: Int, private val item: Item, private val sink: Sink) : (Event) -> Unit {
    override fun invoke(event: Event) {
        sink.event = event
        sink.item = item
    }
}
