package bb

import ab.g_2
import k0.u0_2
import v.e0_2
import v0.o0_2
import xa.a0_2
import xa.a1_2
import xa.y_2
import xa.z_2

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
) : g_2 {
    override suspend fun h(value: Any?): Any? {
        when (j) {
            0 -> {
                // Cancel the collector started for the previous value and wait for it before starting a new one
                ((k as ma.u_2).j as a1_2?)?.let { job ->
                    job.d(l_2("Child of the scoped flow was cancelled"))
                    job.x()
                }
                (k as ma.u_2).j = a0_2.u(
                    l as y_2,
                    null,
                    z_2.UNDISPATCHED,
                    bb.h(m as k, n as g_2, value, null),
                    1
                )
            }
            1 -> {
                // Both a true value and a true k.b() are needed; either one being false takes the
                // else branch.
                if (value as Boolean && (k as u0_2).b()) {
                    k0.s_2.x(
                        l as g3.z_2,
                        k as u0_2,
                        (m as o0_2).n(),
                        n as g3.j_2,
                        (m as o0_2).b
                    )
                } else {
                    k0.s_2.p(k as u0_2)
                }
            }
            else -> {
                // The value must be a z.j_2; any other type throws ClassCastException.
                val event = value as z.j_2
                // Each start event adds one to its counter and its end event removes one. Both
                // z.p_2 and z.n_2 end what z.o_2 started. Other subtypes change no counter.
                if (event is z.o_2) {
                    (k as ma.s_2).j++
                } else if (event is z.p_2) {
                    (k as ma.s_2).j--
                } else if (event is z.n_2) {
                    (k as ma.s_2).j--
                } else if (event is z.h) {
                    (l as ma.s_2).j++
                } else if (event is z.i_2) {
                    (l as ma.s_2).j--
                } else if (event is z.d_2) {
                    (m as ma.s_2).j++
                } else if (event is z.e_2) {
                    (m as ma.s_2).j--
                }
                // A state stays active while its counter is above zero, so two overlapping starts
                // keep it active until both have ended.
                val nextPlaying = (k as ma.s_2).j > 0
                val nextBuffering = (l as ma.s_2).j > 0
                val nextEnded = (m as ma.s_2).j > 0
                val collectorState = n as e0_2
                var changed = false
                if (collectorState.k != nextPlaying) {
                    collectorState.k = nextPlaying
                    changed = true
                }
                if (collectorState.l != nextBuffering) {
                    collectorState.l = nextBuffering
                    changed = true
                }
                if (collectorState.m != nextEnded) {
                    collectorState.m = nextEnded
                    changed = true
                }
                // k is called only when at least one flag flipped, so events with no net effect
                // send no update.
                if (changed) {
                    q2.l_2.k(collectorState)
                }
            }
        }
        return Unit
    }
}
