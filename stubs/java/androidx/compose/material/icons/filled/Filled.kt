// Stand-in for androidx.compose.material:material-icons-core, which is not served here: the three
// filled icons the app uses, each a plain 24dp vector drawn here (pencil, chevron, arrow).
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp

private fun icon(name: String, path: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(PathData(path), fill = SolidColor(Color.Black))
        .build()

private fun PathBuilder.polygon(vararg xy: Float) {
    moveTo(xy[0], xy[1])
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

/** A pencil pointing to the bottom-left corner. */
private val edit = lazy {
    icon("Filled.Edit") { polygon(4f, 20f, 5.5f, 15.5f, 15.5f, 5.5f, 18.5f, 8.5f, 8.5f, 18.5f) }
}

/** A chevron pointing right. */
private val arrowRight = lazy {
    icon("Filled.KeyboardArrowRight") { polygon(9f, 6f, 15f, 12f, 9f, 18f, 7.6f, 16.6f, 12.2f, 12f, 7.6f, 7.4f) }
}

/** An arrow pointing left. */
private val arrowBack = lazy {
    icon("Filled.ArrowBack") {
        polygon(4f, 12f, 11f, 5f, 12.4f, 6.4f, 7.8f, 11f, 20f, 11f, 20f, 13f, 7.8f, 13f, 12.4f, 17.6f, 11f, 19f)
    }
}

val Icons.Filled.Edit: ImageVector get() = edit.value
val Icons.Filled.KeyboardArrowRight: ImageVector get() = arrowRight.value
val Icons.Filled.ArrowBack: ImageVector get() = arrowBack.value
