/*
 * Fixed, fully opaque colours for the Compose screens; the theme and the event icons take theirs
 * from here.
 */
package info.obvobex.startrackwebservices.ui.theme

import androidx.compose.ui.graphics.Color

val themeBlue = Color(0xFF1565C0)
val themePink = Color(0xFFD81B60)
val iconGray = Color(0xFF757575)
val textDarkGray = Color(0xFF424242)
val textGray500 = Color(0xFF9E9E9E)
val gray100 = Color(0xFFF5F5F5)
val gray200 = Color(0xFFEEEEEE)
