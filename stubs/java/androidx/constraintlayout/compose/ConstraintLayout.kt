// Stand-in for androidx.constraintlayout:constraintlayout-compose (1.0.x), which is not served here:
// ConstraintLayout with references, constrainAs and start/end/top/bottom links to the parent or to
// other children. A side linked alone puts the child at that anchor plus its margin; two opposite
// sides linked centre it between them. No chains, barriers, guidelines or helpers.
package androidx.constraintlayout.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ConstraintLayout(modifier: Modifier = Modifier, content: @Composable ConstraintLayoutScope.() -> Unit) {
    val scope = remember { ConstraintLayoutScope() }
    Layout(content = { scope.reset(); scope.content() }, modifier = modifier) { measurables, constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val children = measurables.map { Child(it, loose) }
        val width = if (constraints.hasFixedWidth) constraints.maxWidth
            else Solver(children, 0, 0, density).maxEnd(true).coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = if (constraints.hasFixedHeight) constraints.maxHeight
            else Solver(children, width, 0, density).maxEnd(false).coerceIn(constraints.minHeight, constraints.maxHeight)
        val solver = Solver(children, width, height, density)
        layout(width, height) {
            children.forEach { it.placeable.place(solver.position(it, true), solver.position(it, false)) }
        }
    }
}

class ConstraintLayoutScope internal constructor() {
    private var nextId = 0

    /** Changes when helpers (chains, barriers, guidelines) change; this stand-in makes none. */
    val helpersHashCode: Int get() = 0

    /** Starts numbering the references again, so a recomposition gets the same ones. */
    fun reset() {
        nextId = 0
    }

    fun createRefs() = ConstrainedLayoutReferences(this)

    internal fun createRef() = ConstrainedLayoutReference(nextId++)

    fun Modifier.constrainAs(ref: ConstrainedLayoutReference, constrainBlock: ConstrainScope.() -> Unit): Modifier =
        this.then(ConstrainAs(ref, constrainBlock))
}

/** Destructured as (a, b, ...): each component is a new reference. */
class ConstrainedLayoutReferences internal constructor(private val scope: ConstraintLayoutScope) {
    operator fun component1() = scope.createRef()
    operator fun component2() = scope.createRef()
    operator fun component3() = scope.createRef()
    operator fun component4() = scope.createRef()
    operator fun component5() = scope.createRef()
    operator fun component6() = scope.createRef()
}

data class ConstrainedLayoutReference(internal val id: Int) {
    val start = VerticalAnchor(this, false)
    val end = VerticalAnchor(this, true)
    val top = HorizontalAnchor(this, false)
    val bottom = HorizontalAnchor(this, true)
}

class VerticalAnchor internal constructor(internal val ref: ConstrainedLayoutReference, internal val far: Boolean)
class HorizontalAnchor internal constructor(internal val ref: ConstrainedLayoutReference, internal val far: Boolean)

private val PARENT = ConstrainedLayoutReference(-1)

/** The links of one child, set in its constrainAs block. */
class ConstrainScope internal constructor() {
    val parent = PARENT
    val start = VerticalAnchorable()
    val end = VerticalAnchorable()
    val top = HorizontalAnchorable()
    val bottom = HorizontalAnchorable()

    class VerticalAnchorable internal constructor() {
        internal var link: Link? = null
        fun linkTo(anchor: VerticalAnchor, margin: Dp = 0.dp) {
            link = Link(anchor.ref, anchor.far, margin)
        }
    }

    class HorizontalAnchorable internal constructor() {
        internal var link: Link? = null
        fun linkTo(anchor: HorizontalAnchor, margin: Dp = 0.dp) {
            link = Link(anchor.ref, anchor.far, margin)
        }
    }
}

internal class Link(val ref: ConstrainedLayoutReference, val far: Boolean, val margin: Dp)

private class ConstrainAs(val ref: ConstrainedLayoutReference, val block: ConstrainScope.() -> Unit) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?) = this@ConstrainAs
}

private class Child(measurable: Measurable, constraints: androidx.compose.ui.unit.Constraints) {
    val data = measurable.parentData as? ConstrainAs
    val scope = ConstrainScope().also { s -> data?.block?.invoke(s) }
    val placeable: Placeable = measurable.measure(constraints)
}

/** Positions (x when horizontal, else y) in a layout of the given size, each link followed on demand. */
private class Solver(val children: List<Child>, val width: Int, val height: Int, val pxPerDp: Float) {
    private val byRef = children.filter { it.data != null }.associateBy { it.data!!.ref }
    private val cache = HashMap<Pair<Child, Boolean>, Int>()

    fun maxEnd(horizontal: Boolean) = children.maxOfOrNull { position(it, horizontal) + size(it, horizontal) } ?: 0

    private fun size(c: Child, horizontal: Boolean) = if (horizontal) c.placeable.width else c.placeable.height

    fun position(c: Child, horizontal: Boolean): Int = cache.getOrPut(c to horizontal) {
        cache[c to horizontal] = 0 // a link loop ends here instead of recursing forever
        val near = if (horizontal) c.scope.start.link else c.scope.top.link
        val far = if (horizontal) c.scope.end.link else c.scope.bottom.link
        val size = size(c, horizontal)
        val from = near?.let { anchor(it, horizontal) + px(it.margin) }
        val to = far?.let { anchor(it, horizontal) - px(it.margin) }
        when {
            from != null && to != null -> from + (to - from - size) / 2
            from != null -> from
            to != null -> to - size
            else -> 0
        }
    }

    private fun anchor(link: Link, horizontal: Boolean): Int {
        if (link.ref == PARENT) return if (link.far) (if (horizontal) width else height) else 0
        val other = byRef[link.ref] ?: return 0
        return position(other, horizontal) + if (link.far) size(other, horizontal) else 0
    }

    private fun px(dp: Dp) = (dp.value * pxPerDp).toInt()
}
