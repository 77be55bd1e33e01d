/*
 * Draws a user card inside a ConstraintLayout scope supplied by the caller. The card has a 64dp
 * round photo with an optional upload spinner, a small edit button on the photo's lower-right
 * corner, and a name and email column to the photo's right. Calling the object as a composable
 * resets the scope, creates fresh refs and constrains the three children to the photo. It then
 * compares the scope's helper hash before and after layout and calls onHelpersChanged only if the
 * hash changed.
 */
package info.obvobex.startrackwebservices.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope

import coil.compose.rememberImagePainter

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.User
import info.obvobex.startrackwebservices.ui.theme.gray200
import info.obvobex.startrackwebservices.ui.theme.textDarkGray
import info.obvobex.startrackwebservices.ui.theme.textGray500
import info.obvobex.startrackwebservices.ui.theme.themeBlue

/**
 * Holds the scope and card data. invoke must run inside the composition of the ConstraintLayout
 * that owns the scope, because the constrainAs modifiers are registered on that scope.
 */
class UserCardConstraintContent(
    private val scope: ConstraintLayoutScope,
    private val changedBits: Int,
    private val onHelpersChanged: () -> Unit,
    private val onClickChangePhoto: () -> Unit,
    private val dirtyBits: Int,
    private val user: User,
    private val showPhotoUploadProgress: Boolean
) {
    @Composable
    operator fun invoke() {
        with (scope) {
            // Read before reset so the final comparison can detect whether this pass changed the
            // scope's helpers.
            val helpersHashCode = scope.helpersHashCode
            // Clears refs from the previous composition so createRefs starts fresh instead of
            // adding to the old set.
            reset()
            // Refs come back in declaration order, so swapping names here would constrain the
            // wrong children.
            val (userPhotoRef, userTextRef, changePhotoButtonRef) = createRefs()

            Box(
                modifier = Modifier
                    .size(64.dp)
                    .constrainAs(userPhotoRef) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                    }
            ) {
                val url = user.pictureUrl
                // Any null, empty or whitespace-only URL, such as "  ", falls through to the
                // placeholder icon.
                if (!url.isNullOrBlank()) {
                    Image(
                        painter = rememberImagePainter(data = url),
                        contentDescription = stringResource(R.string.user),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .matchParentSize()
                            .clip(CircleShape)
                    )
                } else {
                    // Clip comes before background, so the gray fill is round. The 8dp padding
                    // leaves a 48dp tinted icon inside the 64dp circle.
                    Image(
                        painter = painterResource(id = R.drawable.ic_baseline_person_24),
                        contentDescription = stringResource(R.string.user),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .matchParentSize()
                            .clip(CircleShape)
                            .background(color = gray200)
                            .padding(8.dp),
                        colorFilter = ColorFilter.tint(color = textDarkGray)
                    )
                }
                // Declared after the image, so the spinner is drawn on top and centered, at 24dp.
                if (showPhotoUploadProgress) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.Center),
                        color = themeBlue
                    )
                }
            }
            val cameraButtonShape = CircleShape
            val cameraButtonPadding = PaddingValues(4.dp)
            val cameraButtonColors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Black,
                contentColor = Color.White
            )
            // Bottom and end match the photo's, so this 24dp circle overlaps the photo's
            // lower-right corner. The constrain block is remembered with userPhotoRef as its key,
            // so the same lambda is reused across recompositions until the ref changes.
            Button(
                onClick = onClickChangePhoto,
                modifier = Modifier
                    .size(24.dp)
                    .constrainAs(
                        changePhotoButtonRef,
                        remember<ConstrainScope.() -> Unit>(userPhotoRef) {
                            {
                                bottom.linkTo(userPhotoRef.bottom)
                                end.linkTo(userPhotoRef.end)
                            }
                        }
                    ),
                shape = cameraButtonShape,
                colors = cameraButtonColors,
                contentPadding = cameraButtonPadding,
                content = {
                    Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
                }
            )
            // Top and bottom both link to the photo, which centers the column vertically on the
            // 64dp photo. It starts 16dp past the photo's end edge.
            Column(
                modifier = Modifier
                    .constrainAs(
                        userTextRef,
                        remember<ConstrainScope.() -> Unit>(userPhotoRef) {
                            {
                                start.linkTo(userPhotoRef.end, margin = 16.dp)
                                top.linkTo(userPhotoRef.top)
                                bottom.linkTo(userPhotoRef.bottom)
                            }
                        }
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = user.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                val email = user.email
                // Email is shown below the name in smaller gray text. It has no fallback, so an
                // empty email leaves an empty line.
                Text(
                    text = email,
                    color = textGray500,
                    fontSize = 14.sp
                )
            }
            // this.helpersHashCode is read after all children were constrained. The callback runs
            // only when it differs from the value captured before reset.
            if (helpersHashCode != this.helpersHashCode) {
                onHelpersChanged()
            }
        }
    }
}
