// Stand-in for androidx.compose.material (Compose Material 1.x), which is not served here: Scaffold
// and TopAppBar, with only the parameters the app passes, built on compose foundation.
package androidx.compose.material

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The top bar above the content; the content is told no padding, since the bar takes its own room. */
@Composable
fun Scaffold(topBar: @Composable () -> Unit = {}, content: @Composable (PaddingValues) -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
        Column {
            topBar()
            Box(Modifier.weight(1f)) { content(PaddingValues(0.dp)) }
        }
    }
}

/** A 56dp bar: the navigation icon, then the title in the remaining width. */
@Composable
fun TopAppBar(
    title: @Composable () -> Unit,
    navigationIcon: (@Composable () -> Unit)? = null,
    backgroundColor: Color = MaterialTheme.colors.primary,
) {
    // Text and icons are always white here, whereas the library's TopAppBar picks its content
    // colour from backgroundColor.
    Surface(Modifier.fillMaxWidth(), color = backgroundColor, contentColor = Color.White, elevation = 4.dp) {
        Row(Modifier.height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            navigationIcon?.invoke()
            Box(Modifier.weight(1f).padding(start = 16.dp)) { title() }
        }
    }
}
