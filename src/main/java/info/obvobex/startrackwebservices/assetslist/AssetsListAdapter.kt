/*
 * Shows a list of tracked assets as cards and narrows that list by a text query. The adapter keeps
 * the full list in data and the visible list in filteredData, which is what getCount, getItem and
 * getView read. setData must run on the main thread; it replaces the list and the fleet map, then
 * re-runs the last query. The status and user setters replace lookup maps that getView uses for
 * labels and pictures. ModelFilter computes matches on the filter's worker thread, and
 * publishResults swaps filteredData and redraws.
 */
package info.obvobex.startrackwebservices.assetslist

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.TrackerUserStatus
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.models.User
import info.obvobex.startrackwebservices.models.VehicleStatus
import info.obvobex.startrackwebservices.util.DateTool

import java.util.Locale

/**
 * Positions always refer to filteredData, never to data, so a row's index changes whenever a query
 * is applied or cleared.
 */
class AssetsListAdapter(val context: Context) : BaseAdapter(), Filterable {

    /**
     * Called with the row's model when its place-name text is tapped.
     */
    interface OnAddressButtonClickListener {
        fun onAddressClick(vehicle: AssetModel)
    }

    /**
     * The full, unfiltered list; the filter reads it on its worker thread, and it is only ever
     * reassigned, never changed in place.
     */
    private var data = emptyList<AssetModel>()
    /**
     * Lazy, so a single ModelFilter is created on the first getFilter call and reused by every
     * later call.
     */
    private val modelFilter by lazy { ModelFilter() }
    /**
     * Replaced only by setData and publishResults; readers can only see it.
     */
    var filteredData = listOf<AssetModel>()
        private set

    /**
     * Keyed by fleet id; getView uses it to draw the group tag and matches uses it to search by
     * fleet name.
     */
    private var fleetById = mapOf<Long, Fleet>()

    // Written on the filter's worker thread and read on the main thread.
    @Volatile
    var lastFilteredText = ""

    /**
     * Keyed by status id; the setters below clear and refill these maps, and associateBy keeps the
     * last entry when ids repeat.
     */
    private val vehicleStatuses = mutableMapOf<Long, VehicleStatus>()
    private val trackerUserStatuses = mutableMapOf<Long, TrackerUserStatus>()
    private val trackerUsers = mutableMapOf<Long, User>()

    private var addressListener: OnAddressButtonClickListener? = null

    /**
     * Shows the whole new list at once and, if a query was set, starts the filter again; the rows
     * narrow only when publishResults runs later.
     */
    fun setData(newData: List<AssetModel>, fleetById: Map<Long, Fleet>) {
        val currentThread = Thread.currentThread()
        // Any other thread throws before any state is touched.
        if (currentThread != Looper.getMainLooper().thread) {
            throw IllegalStateException("setData has to be called of UI thread")
        }

        this.fleetById = fleetById
        data = newData
        filteredData = newData
        // A blank but non-empty query also gets here; the filter then returns the whole list.
        if (lastFilteredText.isNotEmpty()) {
            filter.filter(lastFilteredText)
        }
        notifyDataSetChanged()
    }

    fun setVehicleStatuses(statuses: List<VehicleStatus>) {
        vehicleStatuses.clear()
        vehicleStatuses.putAll(statuses.associateBy { it.id })
        notifyDataSetChanged()
    }

    fun setTrackerUserStatuses(statuses: List<TrackerUserStatus>) {
        trackerUserStatuses.clear()
        trackerUserStatuses.putAll(statuses.associateBy { it.id })
        notifyDataSetChanged()
    }

    fun setUserList(users: List<User>) {
        trackerUsers.clear()
        trackerUsers.putAll(users.associateBy { it.id })
        notifyDataSetChanged()
    }

    fun setOnAddressButtonClickListener(listener: OnAddressButtonClickListener) {
        addressListener = listener
    }

    /**
     * getItem and getItemId throw for a position outside filteredData.
     */
    override fun getCount() = filteredData.size
    override fun getItem(position: Int) = filteredData[position]
    override fun getItemId(position: Int) = filteredData[position].id

    /**
     * Reuses convertView when given, so every branch below sets each optional view's visibility
     * and content, or the card would keep the previous row's state.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = if (convertView == null) {
            LayoutInflater.from(context)
                .inflate(R.layout.asset_list_item_cardlayout, parent, false)
        } else {
            convertView
        }

        val model = filteredData[position]

        view.findViewById<TextView>(R.id.assetName).text = model.description
        view.findViewById<TextView>(R.id.assetDate).text = DateTool.prettyDateTime(model.date, context)

        val assetState = view.findViewById<TextView>(R.id.assetState)
        val reasonLabel = TripPoint.getReasonLabel(model)
        // The trim predicate drops leading and trailing spaces and control characters; a label
        // that is empty after that, or that has a "?", hides the state line.
        if ((reasonLabel.trim { it <= ' ' } != "") && !reasonLabel.contains("?")) {
            assetState.text = reasonLabel
            assetState.visibility = View.VISIBLE
        } else {
            assetState.visibility = View.GONE
        }

        // An asset of type USER that has a user with a picture shows the picture plus a small asset
        // icon. Every other case shows only the large asset icon.
        if (model.type == AssetModel.USER && model.userId != null) {
            // A missing user or a user without a pictureUrl falls through to the large-icon
            // branch.
            val trackerUser = trackerUsers[model.userId]
            var picUrl = trackerUser?.pictureUrl
            if (picUrl != null) {
                Log.d("USER", "${model.description} - $picUrl")
                // Picasso fills the picture later, on its own schedule, so the card may first show
                // without it.
                Picasso.get().load(picUrl).into(view.findViewById<ImageView>(R.id.userImage))
                val style = AssetModel.getFilter(model)
                view.findViewById<ImageView>(R.id.assetImageSmall).apply {
                    setImageResource(AssetModel.getDrawable(model.type, style))
                    // Both rotation and scaleY are set in each branch because a recycled view may
                    // carry the other orientation; a non-horizontal asset is turned -90 degrees
                    // and mirrored vertically.
                    if (model.isHorizontal) {
                        rotation = 0f
                        scaleY = 1f
                    } else {
                        rotation = -90f
                        scaleY = -1f
                    }
                }
                view.findViewById<ImageView>(R.id.userImage).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.assetImageSmall).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.assetImage).visibility = View.GONE
            } else {
                view.findViewById<ImageView>(R.id.assetImageSmall).visibility = View.GONE
                view.findViewById<ImageView>(R.id.userImage).visibility = View.GONE
                view.findViewById<ImageView>(R.id.assetImage).visibility = View.VISIBLE
                val style = AssetModel.getFilter(model)
                view.findViewById<ImageView>(R.id.assetImage).apply {
                    setImageResource(AssetModel.getDrawable(model.type, style))
                    if (model.isHorizontal) {
                        rotation = 0f
                        scaleY = 1f
                    } else {
                        rotation = -90f
                        scaleY = -1f
                    }
                }
            }
        } else {
            view.findViewById<ImageView>(R.id.assetImageSmall).visibility = View.GONE
            view.findViewById<ImageView>(R.id.userImage).visibility = View.GONE
            view.findViewById<ImageView>(R.id.assetImage).visibility = View.VISIBLE
            val style = AssetModel.getFilter(model)
            view.findViewById<ImageView>(R.id.assetImage).apply {
                setImageResource(AssetModel.getDrawable(model.type, style))
                if (model.isHorizontal) {
                    rotation = 0f
                    scaleY = 1f
                } else {
                    rotation = -90f
                    scaleY = -1f
                }
            }
        }

        // The same two text views serve as a speed slot or a battery slot, depending on the asset
        // type.
        val assetSpeed = view.findViewById<TextView>(R.id.assetSpeed)
        val assetSpeedValue = view.findViewById<TextView>(R.id.assetSpeedValue)

        // Assets of type CELLPHONE show battery percentage in the speed slot. For example, 57 is shown as
        // "57%".
        if (model.type == AssetModel.CELLPHONE) {
            assetSpeed.text = context.getString(R.string.battery)
            assetSpeedValue.text = String.format(Locale.getDefault(),
                "%d%%", model.batteryPercentage)
        } else {
            assetSpeed.text = context.getString(R.string.speed)
            // A speed of 0 or less shows "--"; for example 42 goes through the speed_kmh string
            // resource instead.
            assetSpeedValue.text = if (model.speed <= 0) {
                "--"
            } else context.getString(R.string.speed_kmh, model.speed)
        }

        val assetPoi = view.findViewById<TextView>(R.id.assetPoi)
        // Coordinates of exactly 0,0 count as no position; INVISIBLE keeps the row's space, unlike
        // GONE.
        if (model.latitude != 0.0 || model.longitude != 0.0) {
            assetPoi.visibility = View.VISIBLE
            // Turns each backslash-quote pair into a plain quote, so a\"b becomes a"b; a null
            // place name shows "N/A".
            val address = model.placeName?.replace("\\\"", "\"") ?: "N/A"
            assetPoi.text = address
            // Set on every bind so the listener gets the model now in this row, not the one the
            // recycled view last showed.
            assetPoi.setOnClickListener {
                addressListener?.onAddressClick(model)
            }
        } else {
            assetPoi.visibility = View.INVISIBLE
        }

        // fleetId is widened to Long to match the map's key type.
        val fleet = fleetById[model.fleetId.toLong()]
        if (fleet != null) {
            // Color.parseColor throws for a string it cannot parse, such as an empty one; the tag
            // then keeps its own black.
            val color = try { Color.parseColor(fleet.color) } catch (e: RuntimeException) { Color.BLACK }
            val tag = getColoredDrawable(R.drawable.ic_local_offer_black_12dp, color)
            view.findViewById<TextView>(R.id.assetGroup)
                .setCompoundDrawablesWithIntrinsicBounds(tag, null, null, null)
            view.findViewById<TextView>(R.id.assetGroup).text = fleet.name
            view.findViewById<TextView>(R.id.assetGroup).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.assetGroup).visibility = View.GONE
        }

        // isCellphone chooses which map is searched; both are looked up by the model's
        // vehicleStatus id, and a missing id hides the status line.
        val status = if (model.isCellphone) {
            trackerUserStatuses[model.vehicleStatus]?.run {
                Pair(name, color)
            }
        } else {
            vehicleStatuses[model.vehicleStatus]?.run {
                Pair(name, color)
            }
        }
        if (status != null) {
            // A status color string that cannot be parsed falls back to black, the same as for the
            // fleet tag.
            val color = try { Color.parseColor(status.second) } catch (e: RuntimeException) { Color.BLACK }
            val circle = getColoredDrawable(R.drawable.ic_baseline_circle_12, color)
            view.findViewById<TextView>(R.id.assetStatus)
                .setCompoundDrawablesWithIntrinsicBounds(circle, null, null, null)
            view.findViewById<TextView>(R.id.assetStatus).text = status.first
            view.findViewById<TextView>(R.id.assetStatus).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.assetStatus).visibility = View.GONE
        }

        // sensorsString is a comma-separated list of name=value pairs; "temp=21,door,fuel=50"
        // yields two rows, temp/21 and fuel/50, since "door" has no "=".
        val sensorString = model.sensorsString
        if (sensorString.isNullOrBlank()) {
            view.findViewById<LinearLayout>(R.id.assetSensors).visibility = View.GONE
        } else {
            // Clears the rows of a recycled card before adding new ones.
            view.findViewById<LinearLayout>(R.id.assetSensors).removeAllViews()
            val sensorDatas = sensorString.split(",")
            for (sensor in sensorDatas) {
                // For "a=b=c" only the first two parts are used, showing a and b.
                val nameValuePair = sensor.split("=")
                if (nameValuePair.size < 2) continue

                val parent = view.findViewById<LinearLayout>(R.id.assetSensors)
                val sensorItem = View.inflate(context, R.layout.asset_list_sensor_item_layout, null)

                sensorItem.findViewById<TextView>(R.id.txtSensorName).text = nameValuePair[0]
                sensorItem.findViewById<TextView>(R.id.txtSensorValue).text = nameValuePair[1]

                parent.addView(sensorItem)
            }
            // Shown even when every entry was skipped, which leaves the container empty.
            view.findViewById<LinearLayout>(R.id.assetSensors).visibility = View.VISIBLE
        }

        return view
    }

    override fun getFilter(): Filter {
        return modelFilter
    }

    /**
     * Tints the drawable's shape with the color by SRC_ATOP; Android Q and later take a
     * BlendModeColorFilter, older releases take the PorterDuff mode. A null drawable is returned
     * as is.
     */
    private fun getColoredDrawable(@DrawableRes resource: Int, @ColorInt colorInt: Int) : Drawable? {
        val drawable = ContextCompat.getDrawable(context, resource)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(colorInt, BlendMode.SRC_ATOP);
        } else {
            drawable?.setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable
    }

    /**
     * Inner class, so it reads and writes the adapter's data, fleetById, filteredData and
     * lastFilteredText directly.
     */
    private inner class ModelFilter : Filter() {

        override fun performFiltering(c: CharSequence): FilterResults {

            // Stored so that setData can reapply the same query to a new list.
            lastFilteredText = c.toString()

            val result: FilterResults
            // A blank query returns the full list, unfiltered.
            if (lastFilteredText.isBlank()) {
                result = FilterResults().apply {
                    values = data
                    count = data.size
                }
            } else {
                result = FilterResults()


                val filteredList = data
                    .filter { matches(lastFilteredText, it) }

                result.count = filteredList.size
                result.values = filteredList
            }

            return result
        }

        /**
         * Case-insensitive substring test on the description, then the place name, then the fleet
         * name; null fields never match. For example "van" matches the description "Delivery Van".
         */
        private fun matches(query: String, vehicle: AssetModel): Boolean {
            val vehicleGroup = fleetById[vehicle.fleetId.toLong()]
            return when {
                vehicle.description?.contains(query, true) == true -> true
                vehicle.placeName?.contains(query, true) == true -> true
                vehicleGroup?.name?.contains(query, true) == true -> true
                else -> false
            }
        }

        /**
         * Runs on the main thread; if the values are not a List the full data is shown.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            filteredData = (results.values as? List<AssetModel>) ?: data
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * ONE_HOUR is 3,600,000 ms, and ONE_DAY is 86,400,000 ms as a Long.
         */
        const val ONE_HOUR = 60*60*1000
        const val ONE_DAY = 24*ONE_HOUR.toLong()

        /**
         * 3 hours expressed in seconds, 10,800.
         */
        const val DISCONNECTED_THRESHOLD_SECONDS = 3*60*60
    }
}
