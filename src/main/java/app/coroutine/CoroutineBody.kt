/*
 * Runs one of several small suspending routines from a single SuspendLambda subclass, picking the
 * routine by kind. The routines drain a channel and send snapshot apply notifications, collect
 * snapshot flows, emit an interaction, run a scroll block while flagging activity, join a job
 * before calling a block, and forward calls to item and press callbacks. invoke always copies the
 * instance through create and starts the copy. invokeSuspend records progress in label and parks
 * locals in input and source across each suspension. A later resume then continues from that
 * point. Kind 7 builds its own kind-6 instance and hands it to a ScopedTask.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.lock
import androidx.compose.ui.geometry.Offset
import app.jobs.Forward
import app.jobs.Key
import app.jobs.ScopedTask
import app.jobs.StateReader
import app.jobs.Step
import app.jobs.Wrap
import app.jobs.coroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Suspend lambda of arity 2 whose body is chosen by [kind].
 */
internal class CoroutineBody(
    @JvmField
    var kind: Int,
    @JvmField
    var source: Any? = null,
    @JvmField
    var owner: Any? = null,
    completion: Continuation<Any?>? = null
) : SuspendLambda(2, completion), Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Resume point of the state machine. It is 0 on the first run and is set to 1, or to 2 for the
     * last kind, just before each suspending call. Any other value on entry raises
     * IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Per-kind slot. It holds the invoke argument or a value copied from the template. Kinds 0, 2
     * and the last kind also use it to keep locals across a suspension.
     */
    @JvmField
    var input: Any? = null

    /**
     * Builds the instance that actually runs. Kinds 1, 5, 6, 8, 9 and the fallback store the new
     * argument in input. Kinds 3, 4, 7 and 10 carry over this instance's input and ignore the
     * argument. Kinds 0 and 2 copy only owner, so their source and input start null. Any kind
     * above 10 becomes 11.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (kind) {
        0 -> CoroutineBody(
            0,
            owner = owner,
            completion = completion as Continuation<Any?>
        )

        1 -> CoroutineBody(
            1,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = value }

        2 -> CoroutineBody(
            2,
            owner = owner,
            completion = completion as Continuation<Any?>
        )

        3 -> CoroutineBody(
            3,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = input }

        4 -> CoroutineBody(
            4,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = input }

        5 -> CoroutineBody(
            5,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = value }

        6 -> CoroutineBody(
            6,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = value }

        7 -> CoroutineBody(
            7,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = input }

        8 -> CoroutineBody(
            8,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = value }

        9 -> CoroutineBody(
            9,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = value }

        10 -> CoroutineBody(
            10,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = input }

        else -> CoroutineBody(
            11,
            source,
            owner,
            completion = completion as Continuation<Any?>
        ).also { it.input = value }
    } as Continuation<Unit>

    /**
     * Each call goes through create, so the receiver serves as a template and its own label is
     * left at its current value. The copy is started with a Unit success result. The returned
     * value is either Unit or COROUTINE_SUSPENDED.
     */
    override fun invoke(
        p1: Any?,
        p2: Continuation<Any?>
    ): Any? = (create(
        p1,
        p2
    ) as CoroutineBody).invokeSuspend(
        Result.success(Unit)
    )

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            // Drains the channel held in owner, discarding each element. For every element it
            // clears a sent flag and sends apply notifications if the global snapshot has modified
            // state. The channel is cancelled at the end.
            0 -> {
                val channel: ReceiveChannel<Any?>
                var cursor: ChannelIterator<Any?>
                var value: Any?
                when (label) {
                    // On the first run the iterator is opened, and channel and cursor are saved in
                    // input and source before hasNext. Those fields are the only place the locals
                    // survive a suspension.
                    0 -> {
                        result.getOrThrow()
                        channel = owner as ReceiveChannel<Any?>
                        try {
                            cursor = channel.iterator()
                            input = channel
                            source = cursor
                            label = 1
                            value = cursor.hasNext(this)
                        } catch (e: Throwable) {
                            // A failure while opening the iterator or polling it cancels the
                            // channel with that failure as cause and rethrows it.
                            cancelConsumer(channel, e)
                        }
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    // Resumed from hasNext: channel and cursor are restored from the fields, and
                    // the result carries the Boolean that hasNext produced.
                    1 -> {
                        cursor = source as ChannelIterator<Any?>
                        channel = input as ReceiveChannel<Any?>
                        try {
                            value = result.getOrThrow()
                        } catch (e: Throwable) {
                            cancelConsumer(channel, e)
                        }
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // The loop runs while hasNext reports another element and ends once it reports
                    // false.
                    while (value as Boolean) {
                        cursor.next()
                        // The flag is cleared for every element, before the modified check and
                        // whether or not notifications follow.
                        SnapshotSignal.sent.set(false)
                        var changed = false
                        // The modified set is only tested for content under the snapshot lock.
                        // sendApplyNotifications runs after the lock is released.
                        synchronized(lock) {
                            val modified = Snapshots.global.modified
                            if (modified != null && modified.isNotEmpty()) {
                                changed = true
                            }
                        }
                        if (changed) {
                            Snapshot.sendApplyNotifications()
                        }
                        // The fields are saved again before every hasNext, because any iteration
                        // may suspend.
                        input = channel
                        source = cursor
                        label = 1
                        value = cursor.hasNext(this)
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                } catch (e: Throwable) {
                    cancelConsumer(channel, e)
                }
                // Reached when hasNext returns false. The channel is cancelled with no cause even
                // though it is already drained.
                channel.cancel(null)
                return Unit
            }

            // Collects a snapshotFlow built from a StateReader over the source state. Each value
            // goes to a Step that also holds the initial input and owner.
            1 -> {
                val state = source as State<Any?>
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val value = input
                        val flow = snapshotFlow(
                            StateReader(
                                state,
                                15
                            )
                        )
                        // Nothing needs saving before collect, because label 1 only checks the
                        // result.
                        label = 1
                        if (flow.collect(
                                Step(
                                    value,
                                    state,
                                    owner,
                                    5
                                ),
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Registers the node's callback with the Key registry, then takes the node's lock.
            // While holding the lock, it copies the state's value into current and resumes any
            // waiting continuation with that value.
            2 -> {
                // The cast from owner happens on every entry, but after a resume the node saved in
                // source is used instead.
                var node = owner as Node
                val lock: Lock
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        Key.registry.value.register(
                            node,
                            Key.value,
                            node.callback
                        )
                        // Lock and node are saved in input and source before lock() may suspend.
                        lock = node.lock
                        input = lock
                        source = node
                        label = 1
                        if (lock.lock(
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        node = source as Node
                        lock = input as Lock
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The finally releases the lock even if resuming the waiter throws. waiter is
                // cleared only after a resume that returns normally.
                try {
                    node.current =
                        node.state.value
                    val continuation = node.waiter
                    continuation?.resumeWith(Result.success(node.state.value))
                    node.waiter = null
                } finally {
                    lock.unlock(null)
                }
                return Unit
            }

            // Emits the interaction in source into the MutableInteractionSource held in input.
            // Kinds 3 and 4 share this body. owner is disposed only when the emit completes
            // normally, and a null owner is skipped.
            3, 4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val interactions = input as MutableInteractionSource
                        val interaction = source
                        label = 1
                        if (interactions.emit(
                                interaction,
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (owner as DisposableHandle?)?.dispose()
                return Unit
            }

            // Collects a snapshotFlow over the source state. Values go to a Forward that is given
            // owner and the CoroutineScope from input.
            5 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = input as CoroutineScope
                        val flow = snapshotFlow(StateReader(source as State<Any?>, 4))
                        label = 1
                        if (flow.collect(
                                Forward(
                                    10,
                                    owner,
                                    scope,
                                    false
                                ), this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Runs the scroll block in owner against the ScrollScope from input, with the
            // ScrollingState active flag set to true. The flag is set back to false on a normal
            // return, on a throw during the first call and on a failed resume.
            6 -> {
                // The flag is fetched from source on every entry, so the resumed run clears the
                // same flag the first run set.
                val active = (source as ScrollingState).active
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scrollScope = input as ScrollScope
                        active.setValue(true)
                        try {
                            val block = owner as Function2<ScrollScope, Continuation<Any?>, Any?>
                            label = 1
                            if (block.invoke(
                                    scrollScope,
                                    this
                                ) === COROUTINE_SUSPENDED
                            ) return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            // The flag is cleared before rethrowing, so a block that fails before
                            // suspending does not leave it true.
                            active.setValue(false)
                            throw e
                        }
                    }

                    1 -> {
                        try {
                            result.getOrThrow()
                        } catch (e: Throwable) {
                            // A block that resumes with a failure also clears the flag before the
                            // exception propagates.
                            active.setValue(false)
                            throw e
                        }
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                active.setValue(false)
                return Unit
            }

            // Runs the scroll block in owner under the state's mutex, at the priority held in
            // source. It suspends in coroutineScope until that task finishes.
            7 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scrolling = input as ScrollingState
                        val mutex = scrolling.mutex
                        val scrollScope = scrolling.scrollScope
                        val priority = source as MutatePriority
                        // Wraps a kind-6 body that uses this state as its source and this owner as
                        // the block. As a result, the state's active flag tracks the scoped task's
                        // run.
                        val task = ScopedTask(
                            priority,
                            mutex,
                            CoroutineBody(6, scrolling, owner),
                            scrollScope,
                            null
                        )
                        label = 1
                        if (coroutineScope(
                                task,
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Calls the runner in source with a Wrap around the item from input and the Sink from
            // owner.
            8 -> {
                val runner = source as Function2<Any?, Continuation<Any?>, Any?>
                val sink = owner as Sink
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // A null input fails this cast with a NullPointerException before the
                        // runner is called.
                        val item = input as Any
                        val wrap = Wrap(
                            7,
                            item,
                            sink
                        )
                        label = 1
                        if (runner.invoke(
                                wrap,
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Stores the incoming ScrollScope as the sink's event, then calls the block in owner
            // with the sink's item. The event is therefore set before the block runs.
            9 -> {
                val sink = source as Sink
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val event = input as ScrollScope
                        sink.event = event
                        val block = owner as Function2<Any, Continuation<Any?>, Any?>
                        val item = sink.item
                        label = 1
                        if (block.invoke(
                                item,
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Calls the onPress callback from input with the press scope held in source and an
            // offset taken from the PressPosition in owner.
            10 -> {
                val pressScope = source as PressGestureScope
                val position = owner as PressPosition
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val onPress = input as Function3<PressGestureScope, Offset, Continuation<Any?>, Any?>
                        val packed = position.value
                        // A fresh Offset is built from the position's packed value on every run.
                        val offset = Offset(packed)
                        label = 1
                        if (onPress.invoke(
                                pressScope,
                                offset,
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            else -> {
                // Waits for the Job in source to finish, then calls the block in owner with the
                // CoroutineScope from input.
                val task: CoroutineScope
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        task = input as CoroutineScope
                        // The scope is written back to input before join, so label 1 can read it
                        // again after the suspension.
                        val job = source as Job
                        input = task
                        label = 1
                        if (job.join(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        task = input as CoroutineScope
                        result.getOrThrow()
                    }

                    // Resumed after the block has finished: only its result is checked.
                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val block = owner as Function2<CoroutineScope, Continuation<Any?>, Any?>
                // input is cleared before the final call, so this instance no longer references
                // the task while the block runs. Label 2 then only checks the result and
                // finishes.
                input = null
                label = 2
                if (block.invoke(
                        task,
                        this
                    ) === COROUTINE_SUSPENDED
                ) return COROUTINE_SUSPENDED
                return Unit
            }
        }
    }

    // Cancels the consumed channel with the failure as cause, then rethrows the failure.
    private fun cancelConsumer(channel: ReceiveChannel<Any?>, cause: Throwable): Nothing {
        // A CancellationException cause is reused as it is. Any other failure, such as an
        // IllegalStateException thrown by hasNext, is wrapped in a new CancellationException with
        // the failure set as its cause.
        val exception = (cause as? CancellationException)
            ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(cause) }
        // ReceiveChannel.cancel takes only a CancellationException, so the original failure
        // reaches the channel through the cause chain and is still the exception rethrown to the
        // caller.
        channel.cancel(exception)
        throw cause
    }
}
