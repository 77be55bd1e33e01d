/*
 * Shows an asset's event history in a Compose screen inside a fragment. EventsView gets the
 * AssetProfileViewModel for the asset and observes its uiState. EventsList groups the events into
 * day sections with sticky headers and calls fetchNextEvents through OnBottomReached once the user
 * scrolls to the end. EventItem lays out one event as a timeline row, with connector lines above
 * and below its icon except at the edges of a day section.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetEvent
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.CustomEventReason
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme
import info.obvobex.startrackwebservices.ui.theme.gray100
import info.obvobex.startrackwebservices.ui.theme.gray200
import info.obvobex.startrackwebservices.ui.theme.textDarkGray
import info.obvobex.startrackwebservices.ui.theme.textGray500
import info.obvobex.startrackwebservices.util.DateTool
import info.obvobex.startrackwebservices.util.images.IconUtils
import kotlinx.coroutines.flow.distinctUntilChanged

/** Events tab: hosts [EventsView] for the "asset" argument. */
class AssetEventListFragment : Fragment() {
    companion object {
        /**
         * The fragment must be built here, because onCreateView reads the same "asset" key with a
         * non-null assertion and throws a NullPointerException if it is missing.
         */
        fun newInstance(asset: AssetModel) = AssetEventListFragment().apply { arguments = bundleOf("asset" to asset) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { EventsView(requireContext(), requireArguments().getParcelable("asset")!!) }
        }
}

@Composable
fun EventsView(context: Context, asset: AssetModel) {
    // The application context must be StartrackApp, or this cast throws ClassCastException.
    val application = context.applicationContext as StartrackApp
    val viewModelFactory = AssetProfileViewModelFactory(application, asset)
    // The factory is only used when the current ViewModelStoreOwner holds no instance yet, so
    // building a new factory on each recomposition does not create a new ViewModel.
    val viewModel = viewModel(AssetProfileViewModel::class.java, factory = viewModelFactory)
    val uiState by viewModel.uiState.observeAsState()
    // Nothing is drawn until uiState holds a first value, since observeAsState starts out null
    // while the LiveData has none.
    uiState?.let {
        EventsList(it) {
            viewModel.fetchNextEvents()
        }
    }

}

// Invokes loadMore whenever the last item of the list becomes visible
@Composable
fun LazyListState.OnBottomReached(
    loadMore: () -> Unit
) {
    // derivedStateOf recomputes on every layoutInfo change but only reports a change when the
    // boolean flips. An empty layout counts as "at bottom", so a load can start before anything is
    // shown. Example: with totalItemsCount 8, the value is true only while index 7 is the last
    // visible item.
    val shouldLoadMore = remember {
        derivedStateOf {
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf true
            lastVisibleItem.index == layoutInfo.totalItemsCount - 1
        }
    }
    // The key is the remembered state object, so the effect starts once and is not restarted by
    // recomposition. Because of distinctUntilChanged, loadMore runs only on a false-to-true
    // change. If a fetch adds no items, the value stays true and no further load fires until the
    // user scrolls away and back.
    LaunchedEffect(shouldLoadMore) {
        snapshotFlow { shouldLoadMore.value }
            .distinctUntilChanged()
            .collect {
                if (it) {
                    loadMore()
                }
            }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EventsList(
    uiState: AssetProfileViewModel.UiState,
    onBottomReachedCallback: () -> Unit
) {
    // Remembering the state keeps the scroll position when a new uiState recomposes the list with
    // more events.
    val state = rememberLazyListState()
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        state = state,
        flingBehavior = ScrollableDefaults.flingBehavior()
    ) {
        // groupBy keeps keys in order of first appearance, so sections follow the order of
        // uiState.events. Events with the same formatted day join one section even when they are
        // not next to each other in the list.
        val eventsGroupedByDate = uiState.events.groupBy {
            DateTool.fullDateShortWeekdayFromEpoch(it.dateEpoch)
        }
        eventsGroupedByDate.forEach { (date, events) ->
            stickyHeader(
                content = {
                    EventHeader(title = date)
                }
            )
            // Each item's position within its day sets its connector lines. A day with one event
            // hides both lines, and the connector chain breaks at every section boundary.
            items(
                count = events.size,
                itemContent = { idx ->
                    EventItem(
                        event = events[idx],
                        customEventReasons = uiState.customEventReasons,
                        hideTopLine = idx == 0,
                        hideBottomLine = idx == events.lastIndex
                    )
                }
            )
        }
        // This empty trailing item counts in totalItemsCount, so the bottom check waits until it
        // is visible. Example: two days with 3 and 2 events give 2 headers + 5 rows + 1 = 8 items,
        // and the bottom index is 7.
        item {
        }
    }

    // This runs after LazyColumn in the same composition and reads the state that LazyColumn
    // updates as it lays out.
    state.OnBottomReached(loadMore = { onBottomReachedCallback() } )

}

@Composable
fun EventHeader(
    title: String
) {
    // As the sticky header content, this row stays pinned at the top while its day's events scroll
    // beneath it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(gray200)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            color = Color.Black,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.body1
        )
    }
}

@Composable
fun EventItem(
    event: AssetEvent,
    customEventReasons: Map<Int, CustomEventReason>,
    hideTopLine: Boolean,
    hideBottomLine: Boolean
) {
    ConstraintLayout(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
    ) {
        // topLine and bottomLine hold refs for the connector Dividers, named apart from the
        // receiver's top and bottom anchors used inside constrainAs.
        val (icon, desc, loc, time, topLine, bottomLine) = createRefs()
        // The color and icon both come from the reason id, looked up in customEventReasons through
        // IconUtils.
        val eventColor = IconUtils.resolveIconColor(event.reason.id, customEventReasons)
        val iconRes = IconUtils.resolveIconRes(event.reason.id, customEventReasons)

        // The icon has no constraints, so it anchors at the parent's top-start and the other views
        // chain from it: time sits to its right, desc below time, and loc below desc, aligned with
        // desc's start.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.constrainAs(icon) {},
            tint = eventColor
        )
        // Time has only a start link, so it stays at the top edge, level with the icon.
        Text(
            text = DateTool.prettyTimeOfDay(event.dateEpoch),
            modifier = Modifier.constrainAs(time) { start.linkTo(icon.end) },
            color = textDarkGray,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = event.reason.label,
            modifier = Modifier.constrainAs(desc) {
                start.linkTo(icon.end)
                top.linkTo(time.bottom)
            },
            color = Color.Black,
            fontSize = 16.sp
        )
        Text(
            text = event.placeName,
            modifier = Modifier.constrainAs(loc) {
                start.linkTo(desc.start)
                top.linkTo(desc.bottom)
            },
            color = textGray500,
            fontSize = 14.sp
        )
        // Linking both start and end to the icon centers the 2dp connector on it. Its bottom meets
        // the icon's top, joining this row to the row above.
        if (!hideTopLine) {
            Divider(
                modifier = Modifier
                    .width(2.dp)
                    .constrainAs(topLine) {
                        bottom.linkTo(icon.top)
                        start.linkTo(icon.start)
                        end.linkTo(icon.end)
                    },
                color = gray100
            )
        }
        if (!hideBottomLine) {
            Divider(
                modifier = Modifier
                    .width(2.dp)
                    .constrainAs(bottomLine) {
                        // The lower connector hangs from the icon's bottom edge, mirroring the
                        // upper one, and continues the line toward the next row.
                        top.linkTo(icon.bottom)
                        start.linkTo(icon.start)
                        end.linkTo(icon.end)
                    },
                color = gray100,
            )
        }
    }
}

@Preview
@Composable
fun EventHeaderPreview() {
    SupervisorTheme {
    }
}

@Preview
@Composable
fun EventItemPreview() {
    SupervisorTheme {
    }
}
