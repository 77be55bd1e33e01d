/*
 * Keeps shared composable lambdas for the settings screen: a logout label, a take-photo icon and a
 * jobs section. Each lives in an internal var on one singleton object, so reassigning one changes
 * what every caller renders. The jobs section stacks a padded SectionTitle above a SettingsButton.
 */
package info.obvobex.startrackwebservices.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import info.obvobex.startrackwebservices.R

object ComposableSingletonsSettingsFragmentKt {
    // Label of the logout button
    internal var logoutLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.logout))
        }

    // Icon of the take-photo button
    internal var takePhotoIcon: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The take_photo string doubles as the icon's accessibility description, so screen
            // readers announce the same text a user would read.
            Icon(
                painter = painterResource(id = R.drawable.ic_baseline_photo_camera_24),
                contentDescription = stringResource(R.string.take_photo)
            )
        }

    // Jobs section with its title and entry button
    internal var jobsSection: @Composable (() -> Unit) =
        @Composable {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SectionTitle(
                    text = stringResource(R.string.jobs),
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp)
                )
                // Small gap that separates the section title from the button below it.
                Spacer(modifier = Modifier.height(4.dp))

                // LocalContext can only be read during composition, so the click handler from
                // jobsClick is built here on each composition, not when the object is created.
                SettingsButton(
                    iconRes = R.drawable.baseline_job_24,
                    stringRes = R.string.jobs,
                    onClick = jobsClick(LocalContext.current)
                )
            }
        }
}
