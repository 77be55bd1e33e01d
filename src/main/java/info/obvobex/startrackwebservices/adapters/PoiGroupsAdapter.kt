/*
 * Turns a list of geofence groups into RecyclerView rows, each showing the name, a count line, a
 * color-tinted icon and an optional more-menu icon. The caller fills rows with setData and enables
 * clicks with setGroupsPermission. Row and menu taps pass the bound group to the optional
 * listeners, but only while the permission flag is true. A null listener makes that tap do
 * nothing.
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
import info.obvobex.startrackwebservices.models.GeofenceGroup

class PoiGroupsAdapter(
    private val showMoreMenu: Boolean = true,
    private val poiGroupClickedListener: PoiGroupClickedListener? = null,
    private val poiGroupMoreListener: PoiGroupMoreListener? = null) :
    RecyclerView.Adapter<PoiGroupsAdapter.PoiGroupViewHolder>() {

    /**
     * setData copies the elements in, so later changes to the caller's list do not reach the rows
     * until setData is called again.
     */
    private val groupsList: MutableList<GeofenceGroup> = ArrayList()
    /**
     * Starts false, so all taps are ignored until setGroupsPermission(true) is called.
     */
    private var geofenceGroupsPermission: Boolean = false

    class PoiGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val mGeofenceGroupName: TextView = view.findViewById(R.id.geofenceGroupName)
        internal val mGeofenceCount: TextView = view.findViewById(R.id.geofenceCount)
        internal val mIcon: ImageView = view.findViewById(R.id.icon)
        internal val moreIcon: ImageView = view.findViewById(R.id.moreMenu)
    }

    fun setData(list: List<GeofenceGroup>) {
        groupsList.clear()
        groupsList.addAll(list)
        // Redraws every row, with no per-item change events.
        notifyDataSetChanged()
    }

    /**
     * Needs no notify call, because the click lambdas read this flag when a tap happens, so
     * already bound rows follow the new value.
     */
    fun setGroupsPermission(hasPermission: Boolean) {
        geofenceGroupsPermission = hasPermission
    }

    override fun getItemCount(): Int = groupsList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiGroupViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.geofence_group_item, parent, false)

        return PoiGroupViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PoiGroupViewHolder, position: Int) {
        val context = holder.itemView.context
        val group = groupsList[position]
        // For example, place_cnt 3 gives "3 " followed by the in_this_group string.
        val geofenceCount = group.place_cnt.toString() + " " + context.getString(R.string.in_this_group)

        holder.mGeofenceGroupName.text = group.name
        holder.mGeofenceCount.text = geofenceCount

        // An unparsable color falls back to light gray; Color.parseColor accepts forms such as
        // "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException otherwise, or
        // StringIndexOutOfBoundsException for an empty string.
        val iconColor = try {
            Color.parseColor(group.color)
        } catch (ex: RuntimeException) {
            ContextCompat.getColor(context, R.color.stsa_lightgray_darker)
        }
        holder.mIcon.setColorFilter(iconColor)
        // GONE rather than INVISIBLE, so the hidden menu takes no layout space.
        holder.moreIcon.visibility = if (showMoreMenu) View.VISIBLE else View.GONE

        // Re-set on each bind, so a recycled holder reports the group at its current position.
        holder.itemView.setOnClickListener {
            if (geofenceGroupsPermission) poiGroupClickedListener?.onGroupClicked(group)
        }
        // showMoreMenu is fixed per adapter, so a hidden menu never keeps a listener from an
        // earlier bind.
        if (showMoreMenu) {
            holder.moreIcon.setOnClickListener {
                if (geofenceGroupsPermission) poiGroupMoreListener?.onMoreClicked(group)
            }
        }
    }

    interface PoiGroupClickedListener {
        /**
         * click event for item
         * @param poiGroup the clicked group
         */
        fun onGroupClicked(poiGroup: GeofenceGroup)
    }

    interface PoiGroupMoreListener {
        /**
         * click event for the item's more menu
         * @param poiGroup the clicked group
         */
        fun onMoreClicked(poiGroup: GeofenceGroup)
    }
}
