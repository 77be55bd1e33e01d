/*
 * Two dialogs for choosing what goes into a new job. The forms picker loads all forms off the main
 * thread and ticks those whose server ids were passed through setSelectedForms. On OK it hands the
 * ticked forms to the host activity, which must implement FormsSelectedListener. The item picker
 * lists a blank-item entry followed by the catalogue products from the activity-scoped
 * NewJobViewModel. It then opens NewItemFragment prefilled from the chosen product.
 */
package info.obvobex.lib.jobs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.NewItemFragment

/** The forms of the server, several of which can be chosen for a job. */
class SelectFormsDialogFragment : DialogFragment() {
    interface FormsSelectedListener {
        fun onFormsSelected(forms: List<FormSummaryDAO>)
    }

    /**
     * Read only once the forms finish loading, so setSelectedForms must be called before that to
     * take effect.
     */
    private var selectedIds: List<Long> = emptyList()

    fun setSelectedForms(forms: List<FormSummaryDAO>) {
        selectedIds = forms.map { it.serverID }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = ListView(requireContext()).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_multiple_choice)
        list.adapter = adapter
        // Stays empty until loading finishes; an OK pressed before then passes an empty list.
        var forms: List<FormSummaryDAO> = emptyList()
        lifecycleScope.launch {
            forms = withContext(Dispatchers.IO) { (requireActivity().application as FormsModule).formsRepository.getForms() }
            adapter.addAll(forms.map { it.name })
            // Rows follow the order of forms, so row i is forms[i]; the OK handler relies on this
            // when filtering by checked index.
            forms.forEachIndexed { i, form -> list.setItemChecked(i, form.serverID in selectedIds) }
        }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.jobs_select_forms).setView(list)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (requireActivity() as FormsSelectedListener).onFormsSelected(forms.filterIndexed { i, _ -> list.isItemChecked(i) })
            }
            .setNegativeButton(android.R.string.cancel, null).create()
    }
}

/** A new item: blank, or from a product of the catalogue (its name and price filled in). */
class JobItemSearchProductDialogFragment : DialogFragment() {
    private val newJobViewModel: NewJobViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        adapter.add(getString(R.string.jobs_new_item))
        var products = emptyList<ApiProduct>()
        // Each new product list rebuilds the rows, keeping the blank-item entry at row 0.
        newJobViewModel.products.observe(this) { list ->
            products = list.orEmpty()
            adapter.clear()
            adapter.add(getString(R.string.jobs_new_item))
            adapter.addAll(products.map { it.name ?: it.description ?: "" })
        }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.jobs_add_item).setAdapter(adapter) { _, which ->
            val product = products.getOrNull(which - 1)
            NewItemFragment.newInstance(null, product?.let { it.name ?: it.description }, product?.price?.toBigDecimalOrNull())
                .show(requireActivity().supportFragmentManager.beginTransaction(), "NewItemFragment")
        }.create()
    }

    companion object {
        fun newInstance() = JobItemSearchProductDialogFragment()
    }
}
