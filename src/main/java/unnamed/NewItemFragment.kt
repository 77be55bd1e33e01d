/*
 * Shows a full-screen dialog that adds a new line item, or edits an existing one, in the job held
 * by the activity-scoped NewJobViewModel. Callers build it through newInstance, whose arguments
 * may carry a list index plus a description and unit price that override the stored item's values.
 * On save, the form fields are parsed into an Item, which goes to updateItem when an index is
 * present and to addItem otherwise. The remove menu action deletes the indexed item, and field
 * visibility follows the job preferences LiveData.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import info.obvobex.lib.jobs.currencySymbol
import info.obvobex.lib.jobs.NewJobViewModel
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.Item
import java.math.BigDecimal

class NewItemFragment() : DialogFragment() {

	companion object {
		const val TAG = "NewItemFragment"
		private const val ARG_ITEM_INDEX = "item_index"
		private const val ARG_DESCRIPTION = "description"
		private const val ARG_UNIT_PRICE = "unit_price"

		/**
		 * Each argument is stored only when non-null, so absent keys fall back to defaults in
		 * onViewCreated. Unit price travels as its plain string, e.g. 1E+3 becomes "1000", and is
		 * parsed back with toBigDecimalOrNull.
		 */
		fun newInstance(itemIndex: Int? = null, description: String? = null, unitPrice: BigDecimal? = null): NewItemFragment {
			val fragment = NewItemFragment()
			val args = Bundle()
			itemIndex?.let { args.putInt(ARG_ITEM_INDEX, it) }
			description?.let { args.putString(ARG_DESCRIPTION, it) }
			unitPrice?.let { args.putString(ARG_UNIT_PRICE, it.toPlainString()) }
			fragment.arguments = args
			return fragment
		}
	}

	/**
	 * Scoped to the hosting activity, so add, update and delete calls here change the same item
	 * list the activity sees.
	 */
	private val newJobViewModel: NewJobViewModel by activityViewModels()
	/**
	 * Null means the dialog is adding a new item; set from the arguments in onViewCreated.
	 */
	private var itemIndex: Int? = null
	private var currencySymbol = "$"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NORMAL, info.obvobex.lib.jobs.R.style.DialogStyle)
		// Read here, before the view exists, so onViewCreated can format the unit price label with
		// it.
		currencySymbol = requireActivity().currencySymbol
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(info.obvobex.lib.jobs.R.layout.jobs_lib_item_new, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

		super.onViewCreated(view, savedInstanceState)
		view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
		view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.item_new_menu)
		view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
			when (menuItem.itemId) {
				R.id.action_remove -> {
					// When adding (no index), remove only closes the dialog and leaves the list
					// unchanged.
					itemIndex?.let { idx -> newJobViewModel.deleteItem(idx) }
					dismiss()
					true
				}
				else -> false
			}
		}
		
		val itemVolumeLabel = view.findViewById<TextView>(R.id.item_volume_label)
		val itemVolumeEditText = view.findViewById<EditText>(R.id.item_volume)
		val itemQuantityLabel = view.findViewById<TextView>(R.id.item_quantity_label)
		val itemQuantityEditText = view.findViewById<EditText>(R.id.item_quantity)
		val itemWeightLabel = view.findViewById<TextView>(R.id.item_weight_label)
		val itemWeightEditText = view.findViewById<EditText>(R.id.item_weight)
		val itemUnitPriceLabel = view.findViewById<TextView>(R.id.item_unit_price_label)
		val itemUnitPriceEditText = view.findViewById<EditText>(R.id.item_unit_price)
		val saveButton = view.findViewById<Button>(R.id.item_save_button)
		val descriptionEditText = view.findViewById<EditText>(R.id.item_description)
		
		// getInt returns the -1 default when no index was passed, and takeIf maps any negative
		// value to null, so 0 stays a valid first index.
		itemIndex = arguments?.getInt(ARG_ITEM_INDEX, -1)?.takeIf { it >= 0 }
		val passedDescription = arguments?.getString(ARG_DESCRIPTION)?.takeIf { it.isNotEmpty() }
		// Empty or unparseable text yields null, so the stored item's price is used instead.
		val passedUnitPrice = arguments?.getString(ARG_UNIT_PRICE)?.takeIf { it.isNotEmpty() }.let{ unitPrice -> unitPrice?.toBigDecimalOrNull() }
		itemUnitPriceLabel.text = getString(R.string.item_unit_price_label, currencySymbol)

		// When editing, prefill the form from the stored item, letting a passed description or
		// price win over the item's own.
		itemIndex?.let { index ->
			newJobViewModel.items.value?.get(index)?.let { item ->
				itemQuantityEditText.setText(item.quantity?.toString() ?: "")
				descriptionEditText.setText(passedDescription ?: item.description)
				itemVolumeEditText.setText(item.volume?.toString() ?: "")
				itemWeightEditText.setText(item.weight?.toString() ?: "")
				itemUnitPriceEditText.setText((passedUnitPrice ?: item.unitPrice)?.toPlainString() ?: "")
			}
		}
		// Applied again outside the edit branch so passed values also appear when adding, where no
		// stored item exists.
		passedDescription?.let { descriptionEditText.setText(it) }
		passedUnitPrice?.let { itemUnitPriceEditText.setText(it.toPlainString()) }
		saveButton.setOnClickListener {
			// Blank or non-numeric entries become null rather than zero; the description is kept
			// as typed, even if empty.
			val newItem = Item(
					quantity = itemQuantityEditText.text.toString().toBigDecimalOrNull(),
					description = descriptionEditText.text.toString(),
					volume = itemVolumeEditText.text.toString().toBigDecimalOrNull(),
					weight = itemWeightEditText.text.toString().toBigDecimalOrNull(),
					unitPrice = itemUnitPriceEditText.text.toString().toBigDecimalOrNull()
			)
			itemIndex?.let { index ->
				newJobViewModel.updateItem(index, newItem)
			} ?: run {
				newJobViewModel.addItem(newItem)
			}
			dismiss()
		}
		// Each preference change toggles a label and its field together; quantity and description
		// stay visible.
		newJobViewModel.jobPrefs.observe(this) {
			itemVolumeLabel.isVisible = it.itemVolumeVisible
			itemVolumeEditText.isVisible = it.itemVolumeVisible
			itemWeightLabel.isVisible = it.itemWeightVisible
			itemWeightEditText.isVisible = it.itemWeightVisible
			itemUnitPriceLabel.isVisible = it.itemUnitPriceVisible
			itemUnitPriceEditText.isVisible = it.itemUnitPriceVisible
		}
	}
}
