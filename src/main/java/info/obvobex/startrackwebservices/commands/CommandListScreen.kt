/*
 * Renders one vehicle's command history as a Compose screen. CommandListScreen collects the view
 * model's state and shows a centred spinner, the command list or an error message. CommandList
 * places spacers around the rows. CommandItem formats one entry's description, user, time and
 * claimed status. Times are kept in seconds and are multiplied by 1000 before being passed to
 * Date, which takes milliseconds.
 */
package info.obvobex.startrackwebservices.commands

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.CommandHistoryItem
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The title joins the localized heading and the vehicle name with " - ". Tapping the back icon
 * only calls onBackClicked, so the caller decides how to navigate.
 */
@Composable
fun CommandListScreen(
    viewModel: CommandListViewModel,
    vehicleName: String,
    onBackClicked: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.vehicle_commands) + " - $vehicleName",
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClicked) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                backgroundColor = colorResource(id = R.color.theme_darkblue)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Because the state is collected as Compose state, each new value recomposes this
            // block and picks a branch again. The else branch draws nothing for any other state
            // type.
            when (val state = viewModel.state.collectAsState().value) {
                // Loading is matched by equality, not with is, so it is compared as a single
                // object value.
                CommandListViewModel.CommandsListState.Loading -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                        )
                    }
                }

                is CommandListViewModel.CommandsListState.Success -> {
                    CommandList(
                        commands = state.data
                    )
                }

                is CommandListViewModel.CommandsListState.Error -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The error branch shows only a fixed resource string; nothing from the
                        // Error value is displayed.
                        Text(
                            text = stringResource(R.string.error_while_fetching_commands)
                        )
                    }
                }

                else -> {}
            }
        }
    }
}


/**
 * The spacers are the first and last lazy items, so the 16dp gaps scroll with the rows instead of
 * staying fixed. An empty list renders only the two spacers.
 */
@Composable
fun CommandList(
    commands: List<CommandHistoryItem>
) {
    LazyColumn(
        modifier = Modifier
            .padding(horizontal = 16.dp)
    ) {
        item {
            Spacer(Modifier.height(16.dp))
        }
        items(commands) {
            CommandItem(command = it)
        }
        item {
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
fun CommandItem(command: CommandHistoryItem) {
    val context = LocalContext.current
    // A new formatter is built each time the item composes. It uses the device's default locale,
    // so day and month names follow the phone's language.
    val dateFormat = SimpleDateFormat("EEE dd MMM yyyy - HH:mm:ss", Locale.getDefault())
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null description or user falls back to a localized placeholder, so the row never
            // shows blank text.
            Text(
                text = command.description ?: stringResource(R.string.no_description),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = command.user ?: stringResource(R.string.no_user),
                color = Color.DarkGray,
                fontSize = 14.sp,
            )
            // A positive sent time takes priority; zero or below means the command has not been
            // sent, so the queued time is shown instead. For example, sentTimeSeconds 0 with
            // queuedTimeSeconds 1700 formats Date(1700000) under the queued label.
            val dateText = if (command.sentTimeSeconds > 0) {
                stringResource(
                    R.string.sent_with_date, dateFormat.format(Date(command.sentTimeSeconds * 1000))
                )
            } else {
                stringResource(
                    R.string.queued_with_date, dateFormat.format(Date(command.queuedTimeSeconds * 1000))
                )
            }
            Text(
                text = dateText,
                color = Color.Gray,
                fontSize = 14.sp,
                fontWeight = FontWeight.Light,
            )
        }
        // This status block has no weight, so it keeps its natural width. The weighted text column
        // on its left fills whatever space remains.
        Row(modifier = Modifier
            .padding(start = 16.dp)
            .align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // The helper returns a packed colour int, which Color(Int) reads as ARGB. The same
            // claimed value also picks the label text, so colour and text always match.
            val claimedColor = CommandHistoryItem.claimedColor(context, command.claimed)
            Text(
                text = CommandHistoryItem.claimedMeaning(context, command.claimed),
                color = Color(claimedColor),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The preview wraps an empty theme, so it shows no part of this screen.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    SupervisorTheme {
    }
}
