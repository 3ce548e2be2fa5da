/*
 * Sends each upstream value to a downstream picked by kind. Kind 0 forwards lists of lazy-list
 * item info only when one item has index targetId. Kind 1 wraps each viewport hint in a
 * GenerationalViewportHint built with targetId. Any other kind sends the value, paired with
 * targetId, into a channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.jobs

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.paging.GenerationalViewportHint
import androidx.paging.ViewportHint
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

class FilterCollector(
    private val targetId: Int,
    private val kind: Int,
    private val downstream: Any?,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // Pass the visible items on only once the target index is among them.
                val list = value as List<*>
                if (list.any { (it as LazyListItemInfo).index == targetId }) {
                    (downstream as FlowCollector<Any?>).emit(value)
                }
            }
            1 -> (downstream as FlowCollector<Any?>).emit(GenerationalViewportHint(targetId, value as ViewportHint))
            else -> {
                (downstream as SendChannel<Any?>).send(IndexedValue(targetId, value))
                // Yielding after each send lets other coroutines, such as the receiver, run.
                yield()
            }
        }
    }
}
