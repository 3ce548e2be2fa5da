@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import app.jobs.ScopedTask
import app.jobs.StateReader
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import java.util.concurrent.CancellationException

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
     * Resume point of the current run. 0 means not yet started, and 1 or 2 name the suspension
     * point to continue from. Any other value makes invokeSuspend throw.
     */
    @JvmField
    var label: Int = 0

    /**
     * Holds the lambda argument or a value captured at construction. Bodies also reuse it, along
     * with source, to keep locals alive across a suspension.
     */
    @JvmField
    var input: Any? = null

    /**
     * Builds a fresh instance for each run so label and the spilled fields are never shared
     * between calls. Kinds 1, 5, 6, 8, 9 and 11 take the call argument as input. Kinds 3, 4, 7 and
     * 10 keep this instance's own input and ignore the argument. Kinds 0 and 2 carry only owner,
     * or also source for kind 2's own use.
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
     * Each call starts on a new instance at label 0. Resuming with Unit mirrors the first entry of
     * a suspend lambda.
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
            0 -> {
                val channel: Scope
                var cursor: ScopeCursor
                var value: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The channel and cursor are stored in input and source before every
                        // hasNext call, because a suspended hasNext resumes in branch 1, which
                        // reads them back.
                        channel = owner as Scope
                        try {
                            cursor = ScopeCursor(channel)
                            input = channel
                            source = cursor
                            label = 1
                            value = cursor.hasNext(this)
                        } catch (e: Throwable) {
                            // cancelConsumer never returns, so value is always assigned when
                            // control reaches the loop.
                            cancelConsumer(channel, e)
                        }
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        cursor = source as ScopeCursor
                        channel = input as Scope
                        try {
                            value = result.getOrThrow()
                        } catch (e: Throwable) {
                            cancelConsumer(channel, e)
                        }
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // Runs once per received element. The element itself is ignored; it only acts
                    // as a wake-up signal.
                    while (value as Boolean) {
                        cursor.next()
                        // The sent flag is cleared before the check, so a signal raised while this
                        // pass runs is not lost.
                        SnapshotSignal.sent.set(false)
                        var changed = false
                        // The modified set is only read under the snapshot lock. advance runs
                        // after the lock is released, and only when something changed, so an empty
                        // or null set never triggers an advance.
                        synchronized(Snapshots.lock) {
                            val modified = Snapshots.global.modified
                            if (modified != null && modified.isNotEmpty()) {
                                changed = true
                            }
                        }
                        if (changed) {
                            Snapshots.advance()
                        }
                        input = channel
                        source = cursor
                        label = 1
                        value = cursor.hasNext(this)
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                } catch (e: Throwable) {
                    cancelConsumer(channel, e)
                }
                // Reached when hasNext returns false. The channel is then cancelled without a
                // cause.
                channel.cancel(null)
                return Unit
            }

            1 -> {
                val source2 = source as Holder
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val value = input
                        val flow = `app`.jobs.Flows.observe(
                            `app`.jobs.Collect(
                                15,
                                source2
                            )
                        )
                        label = 1
                        if (flow.collect(
                                `app`.jobs.Step(
                                    value,
                                    source2,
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

            2 -> {
                var owner5 = owner as Node
                val lock2: Lock
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        ((`app`.jobs.Key.registry as Lazy<*>).value as `app`.jobs.Registry).register(
                            owner5,
                            `app`.jobs.Key.value,
                            owner5.callback
                        )
                        lock2 = owner5.lock
                        input = lock2
                        source = owner5
                        label = 1
                        if (lock2.lock(
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        owner5 = source as Node
                        lock2 = input as Lock
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // While the lock is held, current is set from state, and any waiter is resumed
                    // with that same state value and then cleared. A waiter is therefore resumed
                    // at most once per run.
                    owner5.current =
                        owner5.state.value
                    val continuation = owner5.waiter
                    continuation?.resumeWith(Result.success(owner5.state.value))
                    owner5.waiter = null
                } finally {
                    // The lock is released even if resuming the waiter throws.
                    lock2.unlock(null)
                }
                return Unit
            }

            3, 4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val input2 = input as Owner
                        val value2 = source
                        label = 1
                        if (input2.attach(
                                value2,
                                this
                            ) === COROUTINE_SUSPENDED
                        ) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (owner as Handle?)?.dispose()
                return Unit
            }

            5 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val config = input as Task
                        val flow = `app`.jobs.Flows.observe(StateReader(source as Source, 4))
                        label = 1
                        if (flow.collect(
                                `app`.jobs.Forward(
                                    10,
                                    owner,
                                    config,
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

            6 -> {
                val d = (source as Lock2).active
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val item = input as Event
                        // The active flag stays true only while the block runs. Every exit path
                        // clears it: a synchronous throw, a failed resume, or normal completion.
                        d.setValue(true)
                        try {
                            val block = owner as Function2<Event, Continuation<Any?>, Any?>
                            label = 1
                            if (block.invoke(
                                    item,
                                    this
                                ) === COROUTINE_SUSPENDED
                            ) return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            d.setValue(false)
                            // The original failure is rethrown after the flag is reset, so callers
                            // still see it.
                            throw e
                        }
                    }

                    1 -> {
                        try {
                            result.getOrThrow()
                        } catch (e: Throwable) {
                            d.setValue(false)
                            throw e
                        }
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                d.setValue(false)
                return Unit
            }

            7 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val pair = input as Lock2
                        val objectRef = pair.ref
                        val timeout = pair.timeout
                        val source3 = source as Gate
                        // Wraps a kind-6 body that uses this pair as its source and this owner as
                        // the block. As a result, the pair's active flag tracks the scoped task's
                        // run.
                        val task = ScopedTask(
                            source3,
                            objectRef,
                            CoroutineBody(6, pair, owner),
                            timeout,
                            null
                        )
                        label = 1
                        if (`app`.jobs.Run.inScope(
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

            8 -> {
                val source6 = source as Runner
                val owner11 = owner as Sink
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val item2 = input as Item
                        val wrap = `app`.jobs.Wrap(
                            7,
                            item2,
                            owner11
                        )
                        label = 1
                        if (source6.invoke(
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

            9 -> {
                val source7 = source as Sink
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val event = input as Event
                        // The event is stored on the sink before the block runs, so the block can
                        // read it alongside the sink's item.
                        source7.event = event
                        val function2 = owner as Function2<Item, Continuation<Any?>, Any?>
                        val item = source7.item
                        label = 1
                        if (function2.invoke(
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

            10 -> {
                val source10 = source as Msg
                val receiver11 = owner as Timeout
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val source11 = input as Function3<Msg, Delay, Continuation<Any?>, Any?>
                        val j = receiver11.value
                        // A fresh Delay is built from the timeout's current value on every run.
                        val create = Delay(j)
                        label = 1
                        if (source11.invoke(
                                source10,
                                create,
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
                val task: Task
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        task = input as Task
                        val job = source as Factory
                        // The task is kept in input across the join suspension, because branch 1
                        // reads it back from there.
                        input = task
                        label = 1
                        if (job.join(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        task = input as Task
                        result.getOrThrow()
                    }

                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val factory = owner as Function2<Task, Continuation<Any?>, Any?>
                // input is cleared before the final call, so this instance no longer references
                // the task while the factory runs. Label 2 then only checks the result and
                // finishes.
                input = null
                label = 2
                if (factory.invoke(
                        task,
                        this
                    ) === COROUTINE_SUSPENDED
                ) return COROUTINE_SUSPENDED
                return Unit
            }
        }
    }

    // Cancels the consumed channel with the failure as cause, then rethrows the failure.
    private fun cancelConsumer(channel: Scope, cause: Throwable): Nothing {
        // An existing CancellationException is passed on unchanged. Any other failure is wrapped,
        // with the original kept as the cause. Either way, the caller receives the original
        // failure, not the wrapper.
        val exception = (cause as? CancellationException)
            ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(cause) }
        channel.cancel(exception)
        throw cause
    }
}
