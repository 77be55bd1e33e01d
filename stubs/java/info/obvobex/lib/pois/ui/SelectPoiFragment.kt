// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: the POI picker, a
// search over the POIs of the Application's PoisModule.
package info.obvobex.lib.pois.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the POIs whose name holds the typed text; picking one hands it and its group to the activity. */
class SelectPoiFragment : DialogFragment() {
    interface PoiSelectedListener {
        fun onCreatePoiFABClicked(dialog: Dialog?)
        fun onDismissSelectPoiDialog()
        fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?)
        fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?)
    }

    private val listener get() = requireActivity() as PoiSelectedListener
    private val module get() = requireActivity().application as PoisModule
    private var pois: List<Poi> = emptyList()
    private var search: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val query = EditText(ctx).apply { hint = "Search" }
        val list = ListView(ctx)
        val adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        fun load(text: String) {
            search?.cancel()
            search = lifecycleScope.launch {
                pois = withContext(Dispatchers.IO) { module.poiRepository.searchPois(text) }
                adapter.clear()
                adapter.addAll(pois.map { it.name })
            }
        }
        query.doAfterTextChanged { load(it.toString()) }
        load("")
        list.setOnItemClickListener { _, _, position, _ ->
            val poi = pois[position]
            lifecycleScope.launch {
                val group = withContext(Dispatchers.IO) { module.poiGroupRepository.getPoiGroupById(poi.groupId) }
                listener.onPoiSelected(dialog, poi, group, null)
            }
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(query)
            addView(list)
        }
        val builder = AlertDialog.Builder(ctx).setView(layout).setNegativeButton(android.R.string.cancel, null)
        if (requireArguments().getBoolean(ARG_CREATION)) builder.setNeutralButton("New place") { d, _ -> listener.onCreatePoiFABClicked(d as Dialog) }
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? PoiSelectedListener)?.onDismissSelectPoiDialog()
    }

    companion object {
        private const val ARG_CREATION = "poi_creation_enabled"

        fun show(fragmentManager: FragmentManager, anyLocation: Boolean, poiCreationEnabled: Boolean): SelectPoiFragment =
            SelectPoiFragment().apply {
                arguments = Bundle().apply { putBoolean(ARG_CREATION, poiCreationEnabled) }
                show(fragmentManager, "select_poi")
            }
    }
}
