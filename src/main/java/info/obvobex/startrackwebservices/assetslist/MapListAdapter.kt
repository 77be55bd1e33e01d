/*
 * Two-section search list for the map: assets that match the typed text, then places the server
 * finds for it. The filter's performFiltering runs off the UI thread and only computes asset
 * matches. publishResults then runs on the UI thread: it swaps in those matches, clears or
 * requests places, and refreshes the list. Places arrive later and separately through setPlaces.
 * Section ASSETS (0) holds assets and any other section index holds places, and getRowItem,
 * getRowView and onRowItemClick all look rows up the same way.
 */
package info.obvobex.startrackwebservices.assetslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.headerlistview.SectionAdapter
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel

/**
 * The map's search list: a section of the assets whose description or place matches the text, and
 * one of the places the server finds for it (asked through [MapSearchListCallback.fetchPois], given
 * back through [setPlaces]). A tap goes to the asset or place on the map.
 */
class MapListAdapter(private val app: StartrackApp, assets: List<AssetModel>,
                     private val callback: MapSearchListCallback) : SectionAdapter(), Filterable {

    interface MapSearchListCallback {
        fun goToAsset(assetId: Long)
        fun goToPlace(placeId: Long)
        fun fetchPois(hint: String)
    }

    /**
     * Starts as the constructor's list, so every asset shows before the first filter; after that
     * it holds only matches taken from app.fsUpdateList.
     */
    private var filteredAssets: List<AssetModel> = assets
    /**
     * Stays empty until a fetchPois answer is handed to setPlaces; a blank search empties it
     * again.
     */
    private var places: List<PlaceModel> = emptyList()

    fun setPlaces(places: List<PlaceModel>) {
        this.places = places
        notifyDataSetChanged()
    }

    override fun numberOfSections() = 2

    /**
     * Every section other than ASSETS counts as places, so with two sections, section 1 is the
     * places list.
     */
    override fun numberOfRows(section: Int) = if (section == ASSETS) filteredAssets.size else places.size

    override fun getRowItem(section: Int, row: Int): Any = if (section == ASSETS) filteredAssets[row] else places[row]

    override fun getRowView(section: Int, row: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as is, and its text is set on every call so it never shows a
        // previous row's label.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.map_list_item, parent, false)
        view.findViewById<TextView>(R.id.txtMapListItem).text =
            if (section == ASSETS) filteredAssets[row].description else places[row].name
        return view
    }

    override fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.map_list_header, parent, false)
        (view as TextView).setText(if (section == ASSETS) R.string.map_search_assets else R.string.map_search_places)
        return view
    }

    override fun onRowItemClick(section: Int, row: Int) {
        // Indexes into the lists as they are at click time, so the row must come from the
        // currently shown data.
        if (section == ASSETS) callback.goToAsset(filteredAssets[row].id) else callback.goToPlace(places[row].id)
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val text = constraint?.toString().orEmpty()
            // the fleet of the latest update, which replaces the list it was created with
            val matches = if (text.isBlank()) emptyList() else app.fsUpdateList.filter {
                it.description?.contains(text, true) == true || it.placeName?.contains(text, true) == true
            }
            return FilterResults().apply { values = matches; count = matches.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The cast holds because performFiltering always puts a List<AssetModel> in values.
            filteredAssets = results.values as List<AssetModel>
            val text = constraint?.toString().orEmpty()
            // Non-blank text only asks for places, and the answer comes later, so the places
            // section keeps the previous search's results until setPlaces is called.
            if (text.isBlank()) places = emptyList() else callback.fetchPois(text)
            notifyDataSetChanged()
        }
    }

    private companion object {
        const val ASSETS = 0
    }
}
