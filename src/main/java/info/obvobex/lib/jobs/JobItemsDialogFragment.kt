/*
 * Shows a job's items in a full-screen dialog, as a list followed by one totals row. onViewCreated
 * picks a mode from the is_editable argument. In read-only mode it lists the items stored in the
 * arguments. In editable mode it follows the items LiveData of the activity's NewJobViewModel and
 * adds a toolbar action that opens a product search dialog. In both modes, jobPrefs from an
 * activity-scoped view model set which columns show, and JobItemsAdapter rebinds every row
 * whenever data or flags change.
 */
package info.obvobex.lib.jobs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.models.Item
import java.math.BigDecimal.ZERO
import unnamed.NewItemFragment

class JobItemsDialogFragment : DialogFragment() {

    /**
     * onCreate replaces this before onViewCreated builds the adapter. The adapter keeps the value
     * it was built with, so a later reassignment here would not reach rows already created.
     */
    private var currencySymbol: String = "$"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the dialog exists, so the window can take the animation style.
        dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
        currencySymbol = requireActivity().currencySymbol
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window is ready by then; MATCH_PARENT on both axes
        // makes the dialog fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.jobs_lib_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        // With no arguments, or no flag in them, the dialog opens read-only.
        val isEditable = arguments?.getBoolean(ARG_IS_EDITABLE) ?: false

        // The position passed in is also the index into the adapter's item list, because items
        // fill positions 0 until size. NewItemFragment is shown on the activity's fragment
        // manager, not on this dialog's child manager.
        val adapter = JobItemsAdapter(currencySymbol) { position ->
            val fragment = NewItemFragment.newInstance(position)
            fragment.show(requireActivity().supportFragmentManager.beginTransaction(), "NewItemFragment")
        }

        if (isEditable) {
            // The add action exists only in editable mode, so the menu listener below never fires
            // in read-only mode.
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.items_menu)

            requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.action_add) {
                    val fragment = JobItemSearchProductDialogFragment.newInstance()
                    fragment.show(requireActivity().supportFragmentManager.beginTransaction(), "JobItemSearchProductDialogFragment")
                    true
                } else {
                    false
                }
            }

            // activityViewModels returns the instance scoped to the activity, so this dialog
            // shares it with the activity and any other fragment that asks for it.
            val newJobViewModel: NewJobViewModel by activityViewModels()

            // setIsEditable does not notify the adapter, so it is set before the observers deliver
            // data and trigger the first bind.
            adapter.setIsEditable(true)
            // Observing with the view as owner drops the observers with the view, so a new view
            // does not add to the old ones.
            newJobViewModel.items.observe(viewLifecycleOwner) { items ->
                adapter.setData(items)
            }

            newJobViewModel.jobPrefs.observe(viewLifecycleOwner) { jobPrefs ->
                adapter.setVisibility(
                    volumeVisible = jobPrefs.itemVolumeVisible,
                    weightVisible = jobPrefs.itemWeightVisible,
                    unitPriceVisible = jobPrefs.itemUnitPriceVisible
                )
            }
        } else {
            // With no list stored, the empty-list fallback shows only the summary row, with a
            // count of 0 and a total of 0.
            val items = arguments?.getParcelableArrayList<Item>(ARG_ITEMS)

            adapter.setData(items ?: emptyList())
            // Setting the flag after setData is harmless here, because the adapter is attached to
            // the RecyclerView only at the end of this method, so nothing has been bound yet.
            adapter.setIsEditable(false)

            val jobViewModel: JobViewModel by activityViewModels()

            jobViewModel.jobPrefs.observe(viewLifecycleOwner) { jobPrefs ->
                adapter.setVisibility(
                    volumeVisible = jobPrefs.itemVolumeVisible,
                    weightVisible = jobPrefs.itemWeightVisible,
                    unitPriceVisible = jobPrefs.itemUnitPriceVisible
                )
            }
        }

        // The adapter is attached last, so the first layout already has its data and edit flag.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    /**
     * Row positions 0 until items.size show items, and position items.size shows the totals, so
     * the list is never empty. Totals are computed in setData, while the visibility and edit flags
     * are read on every bind.
     */
    class JobItemsAdapter(private val currencySymbol: String, private val onEdit: (position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var VIEW_TYPE_ITEM = 0
        private val VIEW_TYPE_SUMMARY = 1

        private var items: List<Item> = listOf()

        private var totalItemCount = ZERO
        private var totalAmount = ZERO

        private var volumeVisible = true
        private var weightVisible = true
        private var unitPriceVisible = true

        private var isEditable: Boolean = false

        /**
         * Both totals are computed once per data set, not per bind. Example: quantity 2 at unit
         * price 1.50, plus quantity 3 with no unit price, gives totalItemCount 5 and totalAmount
         * 3.00. A missing quantity adds zero to both totals, and a missing unit price adds zero to
         * the amount.
         */
        fun setData(newItems: List<Item>) {
            this.items = newItems

            this.totalItemCount = newItems.fold(ZERO) { acc, item ->
                acc.add(item.quantity ?: ZERO)
            }

            this.totalAmount = newItems.fold(ZERO) { acc, item ->
                val cost = if (item.quantity != null) {
                    (item.quantity.multiply(item.unitPrice ?: ZERO) ?: ZERO)
                } else {
                    ZERO
                }

                acc.add(cost)
            }

            // A full rebind is needed because the summary row depends on every item.
            notifyDataSetChanged()
        }

        // The row after the last item is the totals summary.
        override fun getItemViewType(position: Int): Int {
            if (position == items.size) return VIEW_TYPE_SUMMARY
            return VIEW_TYPE_ITEM
        }

        /**
         * Any view type other than VIEW_TYPE_ITEM gets the summary layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEW_TYPE_ITEM) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.jobs_lib_item, parent, false)

                return ItemViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.jobs_lib_item_summary, parent, false)

                return SummaryViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                // Safe to index, because position items.size always gets a SummaryViewHolder.
                val item = items[position]

                holder.quantity.text = item.quantity?.toString() ?: "-"
                holder.name.text = item.description
                holder.weight.text = item.weight?.let { "$it kg" } ?: "-"
                // With symbol "$" and unit price 2.50 this reads "1x $2.50". The BigDecimal keeps
                // its own scale in the text.
                holder.unitPrice.text = item.unitPrice?.let { "1x $currencySymbol$it" } ?: "-"
                // A row total shows only when both quantity and unit price are present; for
                // example, 3 and 1.25 give "$3.75". The summary instead counts a missing unit
                // price as zero.
                holder.totalPrice.text = (item.quantity?.let { quantity ->
                    item.unitPrice?.let { unitPrice -> quantity.multiply(unitPrice) }
                })?.let { total -> "$currencySymbol$total" } ?: "-"

                // Set on every bind because holders are recycled between positions.
                holder.edit.visibility = if (isEditable == true) View.VISIBLE else View.GONE
                // The listener is replaced on each bind, so a recycled holder reports the position
                // it was last bound to.
                holder.edit.setOnClickListener {
                    onEdit(position)
                }

                holder.weight.visibility = if(weightVisible) View.VISIBLE else View.GONE
                holder.unitPrice.visibility = if(unitPriceVisible) View.VISIBLE else View.GONE
                // The row total follows the unit-price flag, because it is derived from the unit
                // price.
                holder.totalPrice.visibility = if(unitPriceVisible) View.VISIBLE else View.GONE
            } else if (holder is SummaryViewHolder) {
                // This is the sum of quantities, not the number of rows.
                holder.itemCount.text = "$totalItemCount artículos"
                holder.totalAmount.text = "Total $currencySymbol$totalAmount"

                holder.totalAmount.visibility = if(unitPriceVisible) View.VISIBLE else View.GONE
            }
        }

        override fun getItemCount(): Int {
            return items.size + 1
        }

        /**
         * Does not rebind. Callers must set it before rows are bound, or trigger a rebind
         * afterwards.
         */
        fun setIsEditable(editable: Boolean) {
            isEditable = editable
        }

        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val quantity: TextView = view.findViewById(R.id.job_item_quantity)
            val name: TextView = view.findViewById(R.id.job_item_name)
            val weight: TextView = view.findViewById(R.id.job_item_weight)
            val unitPrice: TextView = view.findViewById(R.id.job_item_unit_price)
            val totalPrice: TextView = view.findViewById(R.id.job_item_total_price)
            val edit: ImageView = view.findViewById(R.id.job_item_edit)
        }

        class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemCount: TextView = view.findViewById(R.id.job_item_summary_count)
            val totalAmount: TextView = view.findViewById(R.id.job_item_summary_total_price)
        }

        /** The volume flag is stored but no view reads it. */
        fun setVisibility(volumeVisible: Boolean, weightVisible: Boolean, unitPriceVisible: Boolean) {
            this.volumeVisible = volumeVisible
            this.weightVisible = weightVisible
            this.unitPriceVisible = unitPriceVisible
            // Every row can change visibility, so all rows are rebound.
            notifyDataSetChanged()
        }
    }

    companion object {
        const val TAG = "JobItemsDialogFragment"

        private const val ARG_ITEMS = "selected_forms"
        private const val ARG_IS_EDITABLE = "is_editable"

        /**
         * The list is copied into an ArrayList because the Bundle stores only that type, which
         * also means Item is Parcelable.
         */
        fun newInstance(items: List<Item>) = JobItemsDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_ITEMS, ArrayList(items))
                putBoolean(ARG_IS_EDITABLE, false)
            }
        }

        /**
         * Stores only the flag. In this mode the rows come from NewJobViewModel.items, not from
         * the bundle.
         */
        fun newEditableInstance(items: List<Item>) = JobItemsDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_IS_EDITABLE, true)
            }
        }
    }
}
