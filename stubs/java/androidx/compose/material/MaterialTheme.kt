// Stand-in for androidx.compose.material (Compose Material 1.x), which is not served here: the theme,
// Surface, Card, Text and Divider, with only the members the app calls, built on compose foundation.
package androidx.compose.material

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The theme's colours: fills (primary, background, surface) and the content drawn on them. */
class Colors(
    val primary: Color,
    val background: Color,
    val surface: Color,
    val onPrimary: Color,
    val onSurface: Color,
)

class Typography(val body1: TextStyle = TextStyle(fontSize = 16.sp, letterSpacing = 0.5.sp))

private val LocalColors = staticCompositionLocalOf {
    Colors(Color(0xFF6200EE), Color.White, Color.White, Color.White, Color.Black)
}
private val LocalTypography = staticCompositionLocalOf { Typography() }

/** The colour Text and Icon use when given none; Surface, Button and the bars set it for their content. */
internal val LocalContentColor = compositionLocalOf { Color.Black }

object MaterialTheme {
    val colors: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val typography: Typography
        @Composable @ReadOnlyComposable get() = LocalTypography.current
}

@Composable
fun MaterialTheme(
    colors: Colors = MaterialTheme.colors,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTypography provides typography,
        LocalContentColor provides colors.onSurface,
        content = content,
    )
}

@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colors.surface,
    contentColor: Color = MaterialTheme.colors.onSurface,
    elevation: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier.shadow(elevation, shape, clip = false).background(color, shape).clip(shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor, content = content)
    }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(4.dp),
    content: @Composable () -> Unit,
) = Surface(modifier, shape, elevation = 1.dp, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    style: TextStyle = MaterialTheme.typography.body1,
) {
    // The content colour is used at full alpha. Material's Text instead applies LocalContentAlpha
    // to LocalContentColor when neither the colour nor the style's colour is given.
    val textColor = when {
        color.isSpecified -> color
        style.color.isSpecified -> style.color
        else -> LocalContentColor.current
    }
    BasicText(
        text,
        modifier,
        style.merge(
            TextStyle(
                color = textColor, fontSize = fontSize, fontWeight = fontWeight,
                letterSpacing = letterSpacing, textAlign = textAlign,
            )
        ),
    )
}

/** A 1dp line across the width it is given. */
@Composable
fun Divider(modifier: Modifier = Modifier, color: Color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}
