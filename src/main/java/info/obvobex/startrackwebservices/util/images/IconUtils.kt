package info.obvobex.startrackwebservices.util.images

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.CustomEventReason
import info.obvobex.startrackwebservices.ui.theme.iconGray

/** The icons the screens draw. */
object IconUtils {
    /** The plain (uncoloured) icon of an asset type. */
    @DrawableRes
    fun getAssetIcon(type: Int): Int = AssetModel.getDrawable(type, AssetModel.NO_FILTER)

    /** The colour of an event: its custom reason's, when the client defined one, else gray. */
    fun resolveIconColor(reasonId: Int, customEventReasons: Map<Int, CustomEventReason>): Color =
        customEventReasons[reasonId]?.let { runCatching { Color(android.graphics.Color.parseColor(it.color)) }.getOrNull() } ?: iconGray

    /** The icon of an event on the timeline (a dot, tinted with [resolveIconColor]). */
    @DrawableRes
    fun resolveIconRes(reasonId: Int, customEventReasons: Map<Int, CustomEventReason>): Int = R.drawable.ic_baseline_circle_12
}
