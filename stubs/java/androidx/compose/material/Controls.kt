// Stand-in for androidx.compose.material (Compose Material 1.x), which is not served here: Button,
// IconButton, Icon, Switch, DropdownMenu and CircularProgressIndicator, with only the parameters the
// app passes, built on compose foundation.
package androidx.compose.material

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView

class ButtonColors(val backgroundColor: Color, val contentColor: Color)

class ButtonElevation(val defaultElevation: Dp, val pressedElevation: Dp)

object ButtonDefaults {
    @Composable
    fun buttonColors(
        backgroundColor: Color = MaterialTheme.colors.primary,
        contentColor: Color = MaterialTheme.colors.onPrimary,
    ) = ButtonColors(backgroundColor, contentColor)

    fun elevation(defaultElevation: Dp = 2.dp, pressedElevation: Dp = 8.dp) =
        ButtonElevation(defaultElevation, pressedElevation)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    elevation: ButtonElevation = ButtonDefaults.elevation(),
    shape: Shape = RoundedCornerShape(4.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // Only defaultElevation is drawn, and pressedElevation is ignored. Material's Button raises
    // its elevation while it is pressed.
    Surface(
        modifier.clickable(role = Role.Button, onClick = onClick),
        shape, colors.backgroundColor, colors.contentColor, elevation.defaultElevation,
    ) {
        Row(
            Modifier.defaultMinSize(64.dp, 36.dp).padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
fun IconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(48.dp).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Draws the painter in 24dp unless the modifier sizes it, tinted unless tint is Color.Unspecified. */
@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Box(
        modifier.size(24.dp)
            .paint(painter, contentScale = ContentScale.Fit, colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else null)
            .semantics {
                if (contentDescription != null) this.contentDescription = contentDescription
                role = Role.Image
            }
    )
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(rememberVectorPainter(imageVector), contentDescription, modifier, tint)

class SwitchColors(val checkedThumbColor: Color, val uncheckedThumbColor: Color)

object SwitchDefaults {
    @Composable
    fun colors(checkedThumbColor: Color = MaterialTheme.colors.primary) = SwitchColors(checkedThumbColor, Color(0xFFF1F1F1))
}

/** A track with a round thumb at its start (off) or end (on); tapping it asks for the other state. */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    colors: SwitchColors = SwitchDefaults.colors(),
) {
    val thumb = if (checked) colors.checkedThumbColor else colors.uncheckedThumbColor
    Box(
        Modifier.toggleable(checked, enabled = onCheckedChange != null, role = Role.Switch) { onCheckedChange?.invoke(it) }
            .padding(8.dp).width(36.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.align(Alignment.Center).size(34.dp, 14.dp).background(thumb.copy(alpha = 0.5f), CircleShape))
        Box(Modifier.size(20.dp).background(thumb, CircleShape))
    }
}

/**
 * While expanded, the items in a column in a small window over the screen (the library anchors a
 * popup to the parent instead); a tap outside or back dismisses it.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!expanded) return
    val anchor = LocalView.current
    val parent = rememberCompositionContext()
    val items by rememberUpdatedState(content)
    val dismiss by rememberUpdatedState(onDismissRequest)
    DisposableEffect(anchor) {
        val menu = ComposeView(anchor.context).apply {
            setParentCompositionContext(parent)
            setContent {
                Surface(shape = RoundedCornerShape(4.dp), elevation = 8.dp) {
                    Column(modifier.padding(vertical = 8.dp)) { items() }
                }
            }
        }
        val window = MenuWindow.show(anchor, menu) { dismiss() }
        onDispose { window.dismiss() }
    }
}

@Composable
fun DropdownMenuItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier.clickable(onClick = onClick).defaultMinSize(112.dp, 48.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A ring three quarters drawn, 40dp unless the modifier sizes it. */
@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, color: Color = MaterialTheme.colors.primary) {
    // The arc is static. Material's indeterminate CircularProgressIndicator rotates and changes
    // its sweep over time.
    Canvas(modifier.size(40.dp).padding(2.dp)) {
        drawArc(color, -90f, 270f, useCenter = false, style = Stroke(4.dp.toPx()))
    }
}
