/*
 * Multi-choice dialog over the app's fleet. newInstance stores the already chosen assets in the
 * arguments. onCreateDialog takes a snapshot of the fleet and pre-checks the entries whose id is
 * among them, then records each toggle in a BooleanArray. OK passes the checked entries, in fleet
 * order, to the activity if it implements AssetsSelectedCallback; Cancel only dismisses.
 */
package info.obvobex.startrackwebservices.createticket

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel

/** A multi-choice list of the fleet; OK hands the checked assets to the activity's [AssetsSelectedCallback]. */
class SelectAssetsFragment : DialogFragment() {

    interface AssetsSelectedCallback {
        fun onAssetsSelected(assets: List<AssetModel>)
    }

    companion object {
        private const val ARG_SELECTED = "selected"

        fun newInstance(selected: List<AssetModel>?) = SelectAssetsFragment().apply {
            // A null selection is stored as an empty list, so the dialog always finds a list under
            // ARG_SELECTED.
            arguments = Bundle().apply { putParcelableArrayList(ARG_SELECTED, ArrayList(selected.orEmpty())) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Copied so the item indexes, the checked array and the OK result keep referring to the
        // same assets even if fsUpdateList changes while the dialog is open.
        val fleet = (requireActivity().application as StartrackApp).fsUpdateList.toList()
        @Suppress("DEPRECATION")
        val selected = requireArguments().getParcelableArrayList<AssetModel>(ARG_SELECTED).orEmpty().map { it.id }
        // The same array seeds the dialog's ticks and is updated by its listener, so OK reads the
        // current choice.
        val checked = BooleanArray(fleet.size) { fleet[it].id in selected }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_assets)
            .setMultiChoiceItems(fleet.map { it.description }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                (activity as? AssetsSelectedCallback)?.onAssetsSelected(fleet.filterIndexed { i, _ -> checked[i] })
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
