// Helpers for the tests and the start command (not app code): a sign-in as the app's missing sign-in
// screen would write it, the main looper driven under Robolectric, and the Compose screen read through
// its semantics tree.
package stubs

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object Screen {
    fun signIn(context: Context, server: String, autoFrameRate: Boolean = false) {
        // Robolectric makes a new Application for each test, but lifecycle keeps the first one's view model factory.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        context.getSharedPreferences("jellyclient_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", server).putString("user_id", "u1").putString("token", "token-1")
            .putBoolean("auto_frame_rate", autoFrameRate).commit()
    }

    /** Runs the main looper; state written outside a composition is applied first, as Compose's test rule does. */
    fun idle(ms: Long = 50) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the main looper, with real time for the server and the player's threads, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what")
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return all
    }

    fun text(node: SemanticsNode): String? = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull(::text)

    fun click(activity: Activity, label: String) {
        val node = nodes(activity).first { text(it)?.contains(label) == true && SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun focused(activity: Activity): String? =
        nodes(activity).firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }?.let(::text)

    private fun findRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }
}
