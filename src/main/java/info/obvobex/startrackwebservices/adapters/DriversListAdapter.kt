/*
 * Backs a list of drivers by keeping a name-sorted master list and a filtered copy that the rows
 * actually show, with a Filter that narrows the master list by name or vehicle description.
 * setItems replaces the master list and reruns the last search. The filter's results are copied
 * into the shown list when they are published. Each row shows a deactivated, assigned-vehicle or
 * available state next to an initials or photo avatar. Row taps and the assign button are passed
 * to the optional listener.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver

import java.util.Locale

class DriversListAdapter(
        private val mContext: Context,
        private val clickListener: AssignDriverClickListener? = null
) : BaseAdapter() {

    /**
     * The cast requires the application to be a StartrackApp, which supplies the label strings and
     * the photo URLs here.
     */
    private val mApp = mContext.applicationContext as StartrackApp
    /**
     * Master list, sorted by name. It is locked on itself when setItems replaces it and when a
     * non-blank search reads it.
     */
    private val assetDrivers = mutableListOf<AssetDriver>()
    /**
     * getCount, getItem and getView read only this list, and it is rewritten only in
     * publishResults.
     */
    private val filteredDrivers = mutableListOf<AssetDriver>()

    /**
     * A single instance is used, so the search text it remembers survives list reloads in
     * setItems.
     */
    private val driversFilter by lazy {
        DriversFilter()
    }

    fun getFilter() = driversFilter

    override fun getCount() = filteredDrivers.size

    /**
     * An out-of-range position returns null here, while getView indexes the list directly.
     */
    override fun getItem(position: Int) = filteredDrivers.getOrNull(position)

    /**
     * The id is the position, so a driver's id changes whenever the filter changes the order.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Rows are recycled, so every branch below sets the text, the color and both visibilities,
        // or the previous driver's state would show through.
        val view = (convertView
            ?: LayoutInflater.from(parent.context)
                    .inflate(R.layout.driver_item_layout, parent, false)
                ).apply {
            val item = filteredDrivers[position]
            val txtDriverName = findViewById<TextView>(R.id.txtDriverName)
            val txtExtra = findViewById<TextView>(R.id.txtExtra)

            txtDriverName.text = item.name

            val changeDriver = findViewById<Button>(R.id.btnChangeDriver)
            val imgArrowRight = findViewById<ImageView>(R.id.imgArrowRight)

            val mediumGrey = ContextCompat.getColor(mContext, R.color.v3_gray)
            val colorGreen = ContextCompat.getColor(mContext, R.color.driver_green_phone)

            // Deactivated is checked first, so deactivated = 1 with a vehicleId set still shows
            // the deactivated label. Only a driver with neither gets the assign button.
            when {
                item.deactivated != 0 -> {
                    txtExtra.text = mApp.getString(R.string.deactivated)
                    txtExtra.setTextColor(mediumGrey)

                    changeDriver.visibility = View.GONE
                    imgArrowRight.visibility = View.VISIBLE
                }
                item.vehicleId != null -> {
                    txtExtra.text = item.vehicleDescription
                    txtExtra.setTextColor(mediumGrey)
                    changeDriver.visibility = View.GONE
                    imgArrowRight.visibility = View.VISIBLE
                }
                else -> {
                    txtExtra.text = mApp.getString(R.string.available)
                    txtExtra.setTextColor(colorGreen)
                    changeDriver.visibility = View.VISIBLE
                    imgArrowRight.visibility = View.GONE

                    // The listener is attached only here, and the button is hidden in the other
                    // branches, so a listener left over from a recycled row cannot be tapped.
                    changeDriver.setOnClickListener {
                        clickListener?.onAssignClicked(item)
                    }
                }
            }

            // The avatar is sized from the image view's layout params, and its color is taken from
            // the name, so the same name gets the same color each time the row binds.
            val initials = getInitials(item.firstName, item.lastName)
            val imgView = findViewById<CircleImageView>(R.id.imgDriver)
            val avatarDrawable = TextDrawable.builder()
                .beginConfig()
                .width(imgView.layoutParams.width)
                .height(imgView.layoutParams.height)
                .bold()
                .fontSize(30) /* size in px */
                .endConfig()
                .buildRound(initials, ColorGenerator.MATERIAL.getColor(item.name))

            // With a picture id, the initials avatar is the placeholder while Picasso loads the
            // URL. Without one, the avatar is shown directly.
            item.pictureId?.let {
                mApp.api.driverImageUrl(it, true).let {
                    Picasso.get().load(it)
                        .placeholder(avatarDrawable)
                        .into(imgView)
                }
            } ?: kotlin.run {
                // A recycled row may still be loading the previous driver's photo.
                Picasso.get().cancelRequest(imgView)
                imgView.setImageDrawable(avatarDrawable)
            }

            // The whole row forwards taps in every state, not only in the available state.
            setOnClickListener {
                clickListener?.onDriverClick(item)
            }


        }
        return view
    }

    /**
     * Takes the first character of each trimmed, non-blank name, upper-cased with Locale.ROOT. For
     * example, " alpha" and "beta" give "AB", a blank last name gives "A", and two blanks give an
     * empty string.
     */
    private fun getInitials(firstname: String, lastname: String): String {
        val initialOne = if (!firstname.isNullOrBlank())
            firstname.trim().take(1).toUpperCase(Locale.ROOT) else ""
        val initialTwo = if (!lastname.isNullOrBlank())
            lastname.trim().take(1).toUpperCase(Locale.ROOT) else ""
        return initialOne + initialTwo
    }

    fun setItems(drivers: List<AssetDriver>) {
        // The filter reads the list on its worker thread, under the same lock.
        synchronized(assetDrivers) {
            assetDrivers.clear()
            assetDrivers.addAll(drivers.sortedBy { it.name })
        }
        // Reapplies the last trimmed search to the new data, and a null constraint shows
        // everything. Filtering is asynchronous, so the rows change only after publishResults
        // runs.
        driversFilter.filter(driversFilter.constraint)
    }

    /**
     * publishResults copies references, so both lists can hold the same driver object. The rows
     * refresh only when the driver is in the shown list.
     */
    fun removeVehicleFromDriver(driverId: Long) {
        assetDrivers.firstOrNull { it.id == driverId }?.let {
            it.vehicleId = null
            it.vehicleDescription = null
        }

        filteredDrivers.firstOrNull { it.id == driverId }?.let {
            it.vehicleId = null
            it.vehicleDescription = null
            notifyDataSetChanged()
        }
    }

    /**
     * Mirrors removeVehicleFromDriver: nothing changes for an unknown id, and the view refreshes
     * only when the driver is currently shown.
     */
    fun addVehicleToDriver(driverId: Long, vehicleId: Long?, vehicleDescription: String?) {
        assetDrivers.firstOrNull { it.id == driverId }?.let {
            it.vehicleId = vehicleId
            it.vehicleDescription = vehicleDescription
        }

        filteredDrivers.firstOrNull { it.id == driverId }?.let {
            it.vehicleId = vehicleId
            it.vehicleDescription = vehicleDescription
            notifyDataSetChanged()
        }
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread.
     */
    inner class DriversFilter : Filter() {
        /**
         * Holds the last trimmed search text, or null after a blank search. setItems passes it
         * back in to reapply the search.
         */
        var constraint: CharSequence? = null

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()

            if (constraint == null || constraint.isBlank()) {
                this@DriversFilter.constraint = null
                // A blank or null search returns the master list object itself, and publishResults
                // copies its contents rather than keeping it.
                filterResults.values = assetDrivers
                filterResults.count = assetDrivers.size
                return filterResults
            }

            // The text is trimmed before matching, so " van " matches the description "Blue Van"
            // ignoring case. A match on the name or the description is enough, and a null
            // description never matches.
            val wantedConstrain = constraint.trim()
            this@DriversFilter.constraint = wantedConstrain
            val filteredDrivers = synchronized(assetDrivers) {
                assetDrivers.filter {
                    it.name.contains(wantedConstrain, ignoreCase = true)
                            || it.vehicleDescription?.contains(wantedConstrain, ignoreCase = true) ?: false
                }
            }
            filterResults.values = filteredDrivers
            filterResults.count = filteredDrivers.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
            val filtered = filterResults.values as ArrayList<AssetDriver>
            // Copying instead of keeping the result list means later edits to the master list do
            // not reorder the shown rows until the next filter pass.
            filteredDrivers.clear()
            filteredDrivers.addAll(filtered)
            notifyDataSetChanged()
        }
    }

    /**
     * onAssignClicked comes only from rows in the available state, and onDriverClick comes from
     * any row.
     */
    interface AssignDriverClickListener {
        fun onAssignClicked(driver: AssetDriver)

        fun onDriverClick(driver: AssetDriver)
    }
}
