/*
 * Holds composable lambdas in mutable fields. Only lambda_2 draws anything, a bold white 12sp
 * "Local" label; the other three are empty and emit no UI when invoked.
 */
package info.obvobex.startrackwebservices.commands

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsCommandListActivityKt {
    /**
     * Empty content; calling it composes nothing.
     */
    internal var lambda_1: @Composable () -> Unit = {}

    // Badge marking an item that only exists locally.
    internal var lambda_2: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Local",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal var lambda_3: @Composable LazyItemScope.() -> Unit = {}

    internal var lambda_4: @Composable () -> Unit = {}
}
