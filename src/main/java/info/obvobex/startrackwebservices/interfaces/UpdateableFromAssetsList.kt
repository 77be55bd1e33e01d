package info.obvobex.startrackwebservices.interfaces

import info.obvobex.startrackwebservices.models.AssetModel

/** A screen that follows the fleet update list. */
interface UpdateableFromAssetsList {
    /**
     * Each call carries the whole current list.
     */
    fun updateAssetsList(assets: ArrayList<AssetModel>)
}
