/*
 * Wraps one string so it can be called like a function inside a row, drawing it as a text label no
 * wider than its content.
 */
package info.obvobex.startrackwebservices.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DropDownListItemText(private val string: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = string,
            modifier = Modifier.wrapContentWidth()
        )
    }
}
