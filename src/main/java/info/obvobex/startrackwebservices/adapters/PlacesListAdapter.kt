/*
 * Lists places in a RecyclerView from one of two sources. One is the fleet's places, built from
 * assets by setArray; the other is a search result set by setReferencePointArray, which is shown
 * instead while it is non-null. Each bind looks up the place's group in the application's geofence
 * groups to get the group name and the icon tint. remove drops a place from both sources, so it
 * disappears whichever source is shown.
 */
package info.obvobex.startrackwebservices.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint

/**
 * Places with their group: the places the fleet's assets are in (from the fleet update list), or,
 * while set, a list of found places. A long click reaches the listener only when [longClickEnabled].
 */
class PlacesListAdapter(
    private val longClickEnabled: Boolean,
    private val listener: PlaceClickListener
) : RecyclerView.Adapter<PlacesListAdapter.PlaceViewHolder>() {

    private val fleetPlaces = ArrayList<PlaceModel>()
    private var foundPlaces: MutableList<PlaceModel>? = null

    /**
     * Found places take precedence whenever they are set, even when empty, so an empty search
     * shows no rows rather than the fleet's places.
     */
    private val shown: List<PlaceModel> get() = foundPlaces ?: fleetPlaces

    class PlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val name: TextView = view.findViewById(R.id.txtPlaceName)
        internal val group: TextView = view.findViewById(R.id.txtPlaceGroup)
        internal val icon: ImageView = view.findViewById(R.id.imgPlaceIcon)
    }

    /** Each place an asset is in, once, sorted by name. */
    fun setArray(assets: ArrayList<AssetModel>) {
        fleetPlaces.clear()
        // Assets with a refPointId of 0 or less are left out. distinctBy keeps the first asset for
        // each place, so two assets in one place give one row. Names compare case-insensitively,
        // with a null name treated as empty.
        assets.filter { it.refPointId > 0 }.distinctBy { it.refPointId }
            .mapTo(fleetPlaces) { PlaceModel(it) }
            .sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name ?: "" })
        notifyDataSetChanged()
    }

    /** Shows these places instead of the fleet's; null goes back to the fleet's. */
    fun setReferencePointArray(points: List<ReferencePoint>?) {
        // Copies into a new mutable list, so remove can change it without touching the caller's
        // list.
        foundPlaces = points?.mapTo(ArrayList()) { PlaceModel(it) }
        notifyDataSetChanged()
    }

    fun remove(place: PlaceModel) {
        fleetPlaces.removeAll { it.id == place.id }
        foundPlaces?.removeAll { it.id == place.id }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder =
        PlaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.place_list_item, parent, false))

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val context = holder.itemView.context
        val place = shown[position]
        // Looks up the group by id on each bind. A place without a matching group shows the
        // no-group label.
        val group = (context.applicationContext as StartrackApp).geofenceGroups.firstOrNull { it.id == place.groupID }
        holder.name.text = place.name
        holder.group.text = group?.name ?: context.getString(R.string.no_group)
        // If parsing throws a RuntimeException, for example on a malformed colour string, the icon
        // falls back to the grey colour.
        val color = try {
            Color.parseColor(group?.color)
        } catch (e: RuntimeException) {
            ContextCompat.getColor(context, R.color.stsa_lightgray_darker)
        }
        holder.icon.setColorFilter(color)
        holder.itemView.setOnClickListener { listener.onPlaceClicked(place) }
        // Returning longClickEnabled consumes the long press only when the listener was told about
        // it; otherwise the press is reported as not handled.
        holder.itemView.setOnLongClickListener {
            if (longClickEnabled) listener.onPlaceLongClicked(place)
            longClickEnabled
        }
    }

    interface PlaceClickListener {
        fun onPlaceClicked(place: PlaceModel)

        fun onPlaceLongClicked(place: PlaceModel)
    }
}
