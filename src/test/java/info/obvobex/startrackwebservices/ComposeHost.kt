package info.obvobex.startrackwebservices

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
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
     * To call before a test's first screen. Compose keeps its main-thread dispatchers for the whole
     * run, while Robolectric drops what was queued on the main looper (and its Choreographer) when
     * a test ends: a dispatch or frame that was then awaited never comes, and the dispatcher waits
     * for it ever after (no recomposition, no effect). They are pointed at this test's Choreographer
     * and free to ask again (what they still hold runs then).
     */
    fun useThisTestsFrames() {
        val choreographer = Choreographer.getInstance()
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            set(dispatcher, "choreographer", choreographer)
            set(dispatcher.frameClock, "choreographer", choreographer)
            set(dispatcher, "scheduledTrampolineDispatch", false)
            set(dispatcher, "scheduledFrameDispatch", false)
        }
    }

    private fun set(owner: Any, name: String, value: Any) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /** Lets frames and background calls run until [done] or the timeout. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            layOut()
            if (done()) return true
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return false
    }

    /**
     * Lays out what recompositions changed in each Compose window shown (e.g. the rows a lazy list
     * gets later), as the device does before it draws a frame.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut() {
        val global = WindowManagerGlobal.getInstance()
        global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    /** The semantics nodes of each Compose window shown. */
    private fun windows(): List<List<SemanticsNode>> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }
            .map { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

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
        nodes.filter { it.clickable() && it.boundsInRoot.contains(point) }.minByOrNull { it.boundsInRoot.width * it.boundsInRoot.height }
    }

    /** Taps the switch on the row that shows [text]. */
    fun toggle(text: String) = tap(text) { nodes, shown ->
        val y = shown.boundsInRoot.center.y
        nodes.firstOrNull { it.config.contains(SemanticsProperties.ToggleableState) && y in it.boundsInRoot.top..it.boundsInRoot.bottom }
    }

    private fun tap(text: String, find: (List<SemanticsNode>, SemanticsNode) -> SemanticsNode?) {
        val target = windows().firstNotNullOfOrNull { nodes -> nodes.filter { it.shows(text) }.firstNotNullOfOrNull { find(nodes, it) } }
            ?: throw AssertionError("Nothing to tap at \"$text\" on screen: ${texts()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    private fun SemanticsNode.clickable() = config.contains(SemanticsActions.OnClick)
}
