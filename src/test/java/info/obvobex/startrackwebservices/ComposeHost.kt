package info.obvobex.startrackwebservices

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/**
 * Reads and taps Compose screens under Robolectric, as a person would: through what the screens
 * show (texts, descriptions) and where, in every window shown, dialogs included.
 */
object ComposeHost {
    /**
     * To call before each test: Compose's main-thread dispatcher and the Choreographer it took live
     * on from test to test, and when Robolectric empties the main looper between tests with a task or
     * a frame asked for, they wait for ever for it (no recomposition, no layout after). A new test
     * starts them with nothing pending.
     */
    fun newTest() {
        // These are private fields read by reflection. getDeclaredField throws
        // NoSuchFieldException if their names differ in the library in use.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        // A set, so one choreographer serving both roles is reset once.
        for (choreographer in setOf(main.choreographer, Choreographer.getInstance())) {
            Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(choreographer, false)
            // The last frame time is cleared together with the flag, so no frame time carries over
            // between tests.
            Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos").apply { isAccessible = true }.setLong(choreographer, 0)
        }
    }

    /** Lets frames and background calls run until [done] or the timeout. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            // Advances the looper's clock 20 ms per round. The timeout itself is wall-clock time,
            // and the sleep below lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // as Compose's global snapshot manager does, which Robolectric's reset between tests can leave stalled
            Snapshot.sendApplyNotifications()
            // Robolectric does not lay out Compose views on its own, so each round lays out every
            // window.
            roots().forEach { frame(it) }
            if (done()) return true
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return false
    }

    private fun roots(): List<ViewRootForTest> {
        val global = WindowManagerGlobal.getInstance()
        // Covers every window root, so dialogs are searched as well as the activity.
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }
    }

    /** The semantics nodes of each Compose window shown. */
    private fun windows(): List<List<SemanticsNode>> = roots().map { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** What the screen's frame does and Robolectric does not: lays out what changed inside a Compose view. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frame(root: ViewRootForTest) = root.measureAndLayoutForTest()

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    /**
     * A node matches on an exact text or on a content description.
     */
    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)

    fun texts(): List<String> = windows().flatten().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /** Taps the point at the fractions (x, y) of what shows [text]: the smallest clickable thing there. */
    fun click(text: String, x: Float = 0.5f, y: Float = 0.5f) = tap(text) { nodes, shown ->
        val bounds = shown.boundsInRoot
        val point = Offset(bounds.left + bounds.width * x, bounds.top + bounds.height * y)
        // The smallest clickable node over the point is the innermost one, e.g. a button inside a
        // clickable card.
        nodes.filter { it.clickable() && it.boundsInRoot.contains(point) }.minByOrNull { it.boundsInRoot.width * it.boundsInRoot.height }
    }

    /** Taps the switch on the row that shows [text]. */
    fun toggle(text: String) = tap(text) { nodes, shown ->
        val y = shown.boundsInRoot.center.y
        // The switch is the toggleable node whose vertical span holds the text's centre.
        nodes.firstOrNull { it.config.contains(SemanticsProperties.ToggleableState) && y in it.boundsInRoot.top..it.boundsInRoot.bottom }
    }

    private fun tap(text: String, find: (List<SemanticsNode>, SemanticsNode) -> SemanticsNode?) {
        var target: SemanticsNode? = null
        // what has just been composed is laid out a frame later
        settle(2_000) {
            // Windows are searched in root order; the first match wins.
            target = windows().firstNotNullOfOrNull { nodes -> nodes.filter { it.shows(text) }.firstNotNullOfOrNull { find(nodes, it) } }
            target != null
        }
        // The message lists what is on screen, so a failure shows what was there instead.
        if (target == null) throw AssertionError("Nothing to tap at \"$text\" on screen: ${texts()}")
        // This invokes the OnClick action directly rather than sending a touch. The short settle
        // afterwards lets its effects run.
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    private fun SemanticsNode.clickable() = config.contains(SemanticsActions.OnClick)
}
