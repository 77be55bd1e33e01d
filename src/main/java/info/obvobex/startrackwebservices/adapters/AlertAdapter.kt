/*
 * Groups a list of alerts three ways (by day, by vehicle and by alert rule) and shows one of these
 * groupings in a RecyclerView, chosen by the organizer field. processAlerts builds all three row
 * lists up front, at construction and again in updateAlerts. Switching the view only changes
 * organizer and calls notifyDataSetChanged, so getItemCount, getItemViewType, getAdapterData and
 * each holder's bind must all read from the list that matches organizer. Every list starts with a
 * top header card whose selectors switch organizer. Row kinds reach RecyclerView as Type ordinals,
 * and onCreateViewHolder maps them back to holder classes.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.util.DateTool

/**
 * organizer picks which of the three prebuilt lists is shown. It defaults to the by-date list and
 * changes only through taps on the top header's selectors.
 */
class AlertAdapter(private val mContext: Context, alertsList: List<Alert>, private var organizer: FILTER = FILTER.DATE)
    : RecyclerView.Adapter<AlertAdapter.BaseViewHolder>(), StickyHeaderHandler {
    enum class FILTER{ DATE, ASSET, TYPE }
    /**
     * Row lists built by processAlerts. After it runs, each list holds a TOP_HEADER item at
     * position 0.
     */
    private val itemsByDate: MutableList<Item> = mutableListOf()
    private val itemsByAsset: MutableList<Item> = mutableListOf()
    private val itemsByType: MutableList<Item> = mutableListOf()
    /**
     * Working copy of the alerts. processAlerts sorts this copy in place, which leaves the order
     * of the caller's list unchanged.
     */
    private val alerts: MutableList<Alert> = mutableListOf()
    /**
     * Receiver for row and show-more taps. It is null until setAlertClickListener is called.
     */
    private var mListener: AlertAdapterClickListener? = null

    init {
        alerts.addAll(alertsList)
        processAlerts()
    }

    interface AlertAdapterClickListener {
        fun onAlertItemClick(position: Int, alert: Alert)
        fun onShowMoreOfAlertClick(ruleId: Long, alerts:List<Alert>)
        fun onShowMoreOfAssetClick(asset: AssetModel, alerts:List<Alert>)
    }

    /**
     * A shared base type lets onBindViewHolder hand each holder only the position. Each subclass
     * looks the row up in the list it expects.
     */
    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(position: Int)
    }
    inner class HeaderViewHolder(view: View) : BaseViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtSectionTitle)
        private val txtCounter: TextView = view.findViewById(R.id.txtCounter)
        override fun bind(position: Int) {
            // Only the by-date list contains header rows, so this reads itemsByDate directly.
            val item = itemsByDate[position] as HeaderItem
            txtTitle.text = item.title
            txtCounter.text = item.count.toString()
        }
    }
    open inner class GroupViewHolder(view: View) : BaseViewHolder(view) {
        private val txtAssetName: TextView = view.findViewById(R.id.txtAssetName)
        private val txtDate: TextView = view.findViewById(R.id.txtAlertDate)
        private val txtCounter: TextView = view.findViewById(R.id.txtAlertsCounter)
        private val txtMessage: TextView = view.findViewById(R.id.txtAlertMessage)
        private val btnShowMore: Button = view.findViewById(R.id.btnShowMoreAlerts)
        val divider: View = view.findViewById(R.id.divider2)
        override fun bind(position: Int) {
            // Group rows exist only in the asset and type lists. Any organizer other than ASSET
            // reads the type list.
            val item: GroupItem = when(organizer) {
                FILTER.ASSET -> itemsByAsset[position] as GroupItem
                else -> itemsByType[position] as GroupItem
            }
            txtAssetName.text = item.title

            // Groups keep the newest-first order from processAlerts, so first() is the latest
            // alert in the group.
            val alert = item.alerts.first()
            txtDate.text = DateTool.prettyShortestDate(alert.timestampInMillis(), mContext)
            txtMessage.text = parseMessage(alert.message)

            txtCounter.text = "${item.alerts.size}"
            // A group of one looks like a single alert with its date. Larger groups hide the date
            // and show the count and a show-more button. Example: three alerts from one vehicle
            // show "3" and the button, while a lone alert shows its short date.
            if(item.alerts.size > 1){
                txtDate.visibility = View.GONE
                txtCounter.visibility = View.VISIBLE
                btnShowMore.visibility = View.VISIBLE
                divider.visibility = View.VISIBLE
            }else{
                txtDate.visibility = View.VISIBLE
                txtCounter.visibility = View.GONE
                btnShowMore.visibility = View.GONE
                divider.visibility = View.GONE
            }

            if (mListener != null) {
                this@GroupViewHolder.itemView.setOnClickListener{ mListener?.onAlertItemClick(position, alert) }
                // In the asset view, a known vehicle opens that asset's alerts, and a system group
                // opens by the rule of its newest alert. In the type view, every group opens by
                // rule.
                if(organizer == FILTER.ASSET) {
                    when(item){
                        is AssetItem -> {
                            btnShowMore.setOnClickListener{ mListener?.onShowMoreOfAssetClick(item.asset, item.alerts) }
                        }
                        is SystemItem -> {
                            btnShowMore.setOnClickListener{ mListener?.onShowMoreOfAlertClick(alert.ruleId.toLong(), item.alerts) }
                        }
                    }
                }else{
                    btnShowMore.setOnClickListener{ mListener?.onShowMoreOfAlertClick(alert.ruleId.toLong(), item.alerts) }
                }
            }
        }
    }
    inner class TopHeaderViewHolder(view: View) : BaseViewHolder(view) {
        private val txtAlertSelector: TextView = view.findViewById(R.id.txtAlertTypeSelector)
        private val txtDateSelector: TextView = view.findViewById(R.id.txtDateSelector)
        private val txtAssetSelector: TextView = view.findViewById(R.id.txtAssetSelector)

        /**
         * Resets all three selectors to gray with their inactive icons, because a recycled card
         * may still show the previous selection.
         */
        private fun renewTopSelector(){
            val grayColor = ContextCompat.getColor(mContext, R.color.v3_darkgray)
            txtAssetSelector.setTextColor(grayColor)
            txtAlertSelector.setTextColor(grayColor)
            txtDateSelector.setTextColor(grayColor)

            txtAssetSelector.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_alerts_by_vehicle,0,0)
            txtAlertSelector.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_alerts_by_type,0,0)
            txtDateSelector.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_alerts_by_date,0,0)
        }
        override fun bind(position: Int) {
            renewTopSelector()
            val redColor = ContextCompat.getColor(mContext, R.color.v3_stsa_red)
            when(organizer){
                FILTER.TYPE -> {
                    txtAlertSelector.setTextColor(redColor)
                    txtAlertSelector.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_alerts_by_type_active,0,0)
                }
                FILTER.DATE -> {
                    txtDateSelector.setTextColor(redColor)
                    txtDateSelector.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_alerts_by_date_active,0,0)
                }
                FILTER.ASSET -> {
                    txtAssetSelector.setTextColor(redColor)
                    txtAssetSelector.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_alerts_by_vehicle_active,0,0)
                }
            }

            // A tap only swaps organizer and redraws, since all three lists are already built and
            // nothing is regrouped. Tapping the active selector does nothing.
            if(mListener != null) {
                txtAlertSelector.setOnClickListener {
                    if(organizer != FILTER.TYPE) {
                        organizer = FILTER.TYPE
                        notifyDataSetChanged()
                    }
                }
                txtDateSelector.setOnClickListener {
                    if(organizer != FILTER.DATE) {
                        organizer = FILTER.DATE
                        notifyDataSetChanged()
                    }
                }
                txtAssetSelector.setOnClickListener {
                    if(organizer != FILTER.ASSET) {
                        organizer = FILTER.ASSET
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
    inner class DateItemViewHolder(view: View) : BaseViewHolder(view) {
        private val txtHour: TextView = view.findViewById(R.id.txtAlertHour)
        private val txtMessage: TextView = view.findViewById(R.id.txtAlertMessage)
        override fun bind(position: Int) {
            // A row without an alert binds nothing here.
            val alert = itemsByDate[position].alert
            alert?.let{ a ->
                txtHour.text = "${DateTool.prettyTimeOfDay(a.epoch)} hrs"
                txtMessage.text = parseMessage(a.message)

                if (mListener != null) {
                    this@DateItemViewHolder.itemView.setOnClickListener{ mListener?.onAlertItemClick(position, a) }
                }
            }
        }
    }
/* - Data Organization Logic - */
    private fun processAlerts() {
        // Newest alerts first
        alerts.sortByDescending { it.timestampInMillis() }
        // One pass over the sorted alerts fills three groupings: by day label, by vehicle id and
        // by rule id. Because the alerts are already newest first, every group list also comes out
        // newest first.
        val byVehicle = LongSparseArray<MutableList<Alert>>()
        val byRuleId = SparseArray<MutableList<Alert>>()
        val byDate = HashMap<String, MutableList<Alert>>()
        // HashMap keeps no order, so dayLabels records each day in the order it is first seen,
        // which is newest day first.
        val dayLabels = ArrayList<String>()

        alerts.forEach { alert ->
            val epochDate = DateTool.dayFromNowString(alert.timestampInMillis(), mContext)
            if(!byDate.containsKey(epochDate)){
                byDate[epochDate] = mutableListOf()
                dayLabels.add(epochDate)
            }
            byDate[epochDate]?.add(alert)

            val vehicleId = alert.vehicleId()
            // indexOfKey is non-negative only when the key is present. A new key starts a
            // one-element list.
            if (byVehicle.indexOfKey(vehicleId) >= 0) byVehicle[vehicleId]?.add(alert)
            else byVehicle.put(vehicleId, arrayListOf(alert))

            if (byRuleId.indexOfKey(alert.ruleId) >= 0) byRuleId[alert.ruleId].add(alert)
            else byRuleId.put(alert.ruleId, arrayListOf(alert))
        }

        // The date list holds the top header, then for each day a header with that day's count
        // followed by one ALERT row per alert. Example: two alerts today and one yesterday give
        // six rows: top header, today header (2), two alerts, yesterday header (1), one alert.
        itemsByDate.clear()
        itemsByDate.add(Item(Type.TOP_HEADER))

        dayLabels.iterator().forEach { dateId: String ->
            val list = byDate[dateId]
            list?.let{ keyList :MutableList<Alert> ->
                itemsByDate.add(HeaderItem(dateId, keyList.size))
                keyList.iterator().forEach { a -> itemsByDate.add(Item(Type.ALERT, null, a)) }
            }
        }

        itemsByAsset.clear()
        // The cast throws if the application object is not a StartrackApp. Vehicles are indexed by
        // id for the lookups below.
        val appState = mContext.applicationContext as StartrackApp
        val vehicles = appState.fsUpdateList.associateBy { it.id }

        // Each vehicle id becomes one group, so several system groups with the same title can
        // appear, one per unmatched id.
        for(i in 0 until byVehicle.size()){
            val vehicleId = byVehicle.keyAt(i)
            val list = byVehicle.valueAt(i)
            // A vehicle id with no entry in fsUpdateList, or one that maps to null, is listed
            // under the system alerts title instead of as an asset.
            if(vehicles.containsKey(vehicleId)){
                val asset = vehicles[vehicleId]
                asset?.let { itemsByAsset.add(AssetItem(asset, list)) }?: kotlin.run {
                    itemsByAsset.add(SystemItem(list, mContext.getString(R.string.system_alerts)))
                }
            }else{
                itemsByAsset.add(SystemItem(list, mContext.getString(R.string.system_alerts)))
            }
        }
        // sortBy is stable, so groups with equal titles keep the sparse array's ascending id
        // order. The top header is inserted only after sorting so that it stays first.
        itemsByAsset.sortBy { (it as? GroupItem)?.title }
        itemsByAsset.add(0, Item(Type.TOP_HEADER))

        itemsByType.clear()
        val rules = appState.preferences.rules
        for(i in 0 until byRuleId.size()){
            val ruleId = byRuleId.keyAt(i)
            val list = byRuleId.valueAt(i)
            // If no rules are stored, or a rule id is missing from them, the group falls back to a
            // system item.
            val rule = rules?.get(ruleId.toLong())
            rule?.let { itemsByType.add(AlertTypeItem(it, list)) } ?: kotlin.run{
                itemsByType.add(SystemItem(list, mContext.getString(R.string.system_alerts)))
            }
        }
        itemsByType.sortBy { (it as? GroupItem)?.title }
        itemsByType.add(0, Item(Type.TOP_HEADER))
    }

    /**
     * The sticky header handler reads the same list the adapter is showing, so that list changes
     * along with organizer.
     */
    override fun getAdapterData(): List<*> = when(organizer){
        FILTER.ASSET -> itemsByAsset
        FILTER.TYPE -> itemsByType
        FILTER.DATE -> itemsByDate
    }

/* - Get Data - */
    override fun getItemCount(): Int =  when(organizer){
        FILTER.ASSET -> itemsByAsset.size
        FILTER.TYPE -> itemsByType.size
        FILTER.DATE -> itemsByDate.size
    }

    /**
     * The row's Type ordinal serves as the view type, and onCreateViewHolder turns it back into a
     * holder.
     */
    override fun getItemViewType(position: Int): Int = when(organizer){
        FILTER.ASSET -> itemsByAsset[position].type.ordinal
        FILTER.TYPE -> itemsByType[position].type.ordinal
        FILTER.DATE -> itemsByDate[position].type.ordinal
    }

/* - Set up views  - */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when {
            viewType == Type.HEADER.ordinal -> HeaderViewHolder(inflater.inflate(R.layout.alert_header_v3_faded, parent, false))
            viewType == Type.TOP_HEADER.ordinal -> TopHeaderViewHolder(inflater.inflate(R.layout.alerts_header_card, parent, false))
            // Asset, rule and system groups share one layout and holder. Any other view type falls
            // through to the single-alert date row holder.
            viewType == Type.ASSET.ordinal || viewType == Type.ALERT_GROUP.ordinal || viewType == Type.SYSTEM.ordinal ->
                GroupViewHolder(inflater.inflate(R.layout.alert_item_v3_asset, parent, false))
            else -> DateItemViewHolder(inflater.inflate(R.layout.alert_item_v3, parent, false))
        }
    }
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(position)
    }

    private fun parseMessage(message: String) : String {
        // Renders the message's HTML and keeps only the plain text. API 24 and above pass the
        // compact mode flag, while older versions use the single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT).toString()
               else Html.fromHtml(message).toString()
    }

    /**
     * Set this before rows are bound. Each bind checks the listener when it runs and attaches
     * click handlers, including the top selector's, only if one is set.
     */
    fun setAlertClickListener(listener: AlertAdapterClickListener){
        mListener = listener
    }

    fun updateAlerts(alerts: List<Alert>?){
        this.alerts.clear()
        // A null list clears everything. processAlerts still adds a top header to each list, so
        // the item count is then 1.
        if(alerts != null) this.alerts.addAll(alerts)
        processAlerts()
        // Regrouping runs before this call so that the redraw reads the new lists.
        notifyDataSetChanged()
    }
}
