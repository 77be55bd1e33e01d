package info.obvobex.startrackwebservices.ui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's Compose theme: blue for actions on a light gray background, white cards, dark text. */
@Composable
fun SupervisorTheme(content: @Composable () -> Unit) {
    // Only these slots carry the app's colours. Compose components read them through
    // MaterialTheme.colors.
    MaterialTheme(
        colors = Colors(
            primary = themeBlue,
            background = gray100,
            surface = Color.White,
            onPrimary = Color.White,
            onSurface = textDarkGray,
        ),
        content = content,
    )
}
