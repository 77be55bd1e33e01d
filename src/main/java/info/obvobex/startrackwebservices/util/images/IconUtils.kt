package info.obvobex.startrackwebservices.util.images

import androidx.annotation.DrawableRes
import info.obvobex.startrackwebservices.models.AssetModel

/** The icons the screens draw. */
object IconUtils {
    /** The plain (uncoloured) icon of an asset type. */
    @DrawableRes
    fun getAssetIcon(type: Int): Int = AssetModel.getDrawable(type, AssetModel.NO_FILTER)
}
