package info.obvobex.startrackwebservices

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Reads and taps Compose screens under Robolectric, as a person would: through the semantics the
 * screens give (texts, descriptions, click actions) in every window shown, popups included.
 */
object ComposeHost {
    /** Lets frames and background calls run until [done] or the timeout. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return false
    }

    /** Every semantics node of every Compose window, in drawing order. */
    fun nodes(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }.flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Taps what shows [text] (as text or description): its clickable ancestor, or with [after] the
     * first clickable node after it (a switch or a button that has no text of its own).
     */
    fun click(text: String, after: Boolean = false) {
        val all = nodes()
        val shown = all.filter { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
        }
        val clickable = if (after) shown.firstOrNull()?.let { first -> all.drop(all.indexOf(first) + 1).firstOrNull { it.isClickable() } }
            else shown.firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.isClickable() } }
        (clickable ?: throw AssertionError("Nothing to tap for \"$text\" on screen: ${texts()}"))
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(100)
    }

    private fun SemanticsNode.isClickable() = config.contains(SemanticsActions.OnClick)
}
