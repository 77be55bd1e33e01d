/*
 * Dialog fragments for the jobs screens. Each builds a platform AlertDialog in onCreateDialog and
 * reports the choice by casting the hosting activity to the listener interface it declares, so the
 * host must implement that interface. Most inputs travel in a Bundle built by a companion factory
 * and read back with requireArguments. The job-status picker is the exception: it keeps its inputs
 * in fields that its factory sets. The users picker fetches users from the application's
 * JobsModule on an IO dispatcher after the dialog exists, and fills its list when they arrive.
 */
package info.obvobex.lib.jobs.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.JobsModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.dip

/** Call or WhatsApp a job's contact phone. */
class JobsContactBottomSheet : DialogFragment() {
    interface JobContactClickListener {
        fun onCallOptionSelected(dialog: Dialog?, phoneNumber: String)
        fun onWhatsAppOptionSelected(dialog: Dialog?, phoneNumber: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // newInstance always puts the phone in the arguments; an instance made without it throws
        // here.
        val phone = requireArguments().getString(ARG_PHONE)!!
        val listener = requireActivity() as JobContactClickListener
        // Entry 0 is the call option and entry 1 WhatsApp, in the order of the items array; the
        // fragment's current dialog is passed along with the phone.
        return AlertDialog.Builder(requireContext()).setTitle(phone)
            .setItems(arrayOf(getString(R.string.jobs_call), getString(R.string.jobs_whatsapp))) { _, which ->
                if (which == 0) listener.onCallOptionSelected(dialog, phone) else listener.onWhatsAppOptionSelected(dialog, phone)
            }.create()
    }

    companion object {
        private const val ARG_PHONE = "phone"

        fun newInstance(phone: String) = JobsContactBottomSheet().apply { arguments = Bundle().apply { putString(ARG_PHONE, phone) } }
    }
}

/** Don't repeat, repeat every day, week, month or year, or a custom repetition. */
class RecurrenceDialog : DialogFragment() {
    interface RecurrenceDialogListener {
        fun onDefaultRecurrenceSelected(frequency: Int)
        fun onRemoveRecurrence()
        fun onCustomRecurrenceSelected()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = requireActivity() as RecurrenceDialogListener
        val units = resources.getStringArray(R.array.jobs_recurrence_units)
        // The list is "do not repeat", then "every 1 <unit>" for each entry of
        // jobs_recurrence_units, then the custom entry; with four units it has six entries.
        val items = arrayOf(getString(R.string.do_not_repeat)) +
            units.map { getString(R.string.jobs_recurrence_every, 1, it) } + getString(R.string.jobs_recurrence_custom)
        return AlertDialog.Builder(requireContext()).setItems(items) { _, which ->
            when (which) {
                0 -> listener.onRemoveRecurrence()
                // The last index is tested before the else branch, so only the positions in
                // between reach it; which - 1 is the unit's position in jobs_recurrence_units,
                // e.g. entry 2 passes 1.
                items.size - 1 -> listener.onCustomRecurrenceSelected()
                else -> listener.onDefaultRecurrenceSelected(which - 1)
            }
        }.create()
    }

    companion object {
        fun show(fm: FragmentManager, current: Recurrence?) = RecurrenceDialog().show(fm, "recurrence_dialog")
    }
}

/** Repeat every N days, weeks, months or years. */
class CustomRecurrenceDialog : DialogFragment() {
    interface CustomRecurrenceDialogListener {
        fun onCustomRecurrenceSelected(frequency: Int, interval: Int, endDate: org.joda.time.LocalDateTime?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val interval = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(requireArguments().getInt(ARG_INTERVAL, 1).toString())
        }
        val unit = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.jobs_recurrence_units))
            // The frequency is a position in jobs_recurrence_units, the same numbering
            // RecurrenceDialog passes on.
            setSelection(requireArguments().getInt(ARG_FREQUENCY, 0))
        }
        val layout = LinearLayout(ctx).apply {
            setPadding(ctx.dip(24), ctx.dip(8), ctx.dip(24), 0)
            // Width 0 with weights 1 and 2 gives the number a third of the row and the unit two
            // thirds; -2 is WRAP_CONTENT for the height.
            addView(interval, LinearLayout.LayoutParams(0, -2, 1f))
            addView(unit, LinearLayout.LayoutParams(0, -2, 2f))
        }
        // On OK an empty, non-numeric, out-of-Int-range or non-positive entry becomes 1, e.g. "0"
        // gives 1 and "3" gives 3; the unit is reported as the spinner's position.
        return AlertDialog.Builder(ctx).setTitle(R.string.jobs_recurrence_custom).setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val n = interval.text.toString().toIntOrNull()?.takeIf { it > 0 } ?: 1
                (requireActivity() as CustomRecurrenceDialogListener).onCustomRecurrenceSelected(unit.selectedItemPosition, n, null)
            }
            .setNegativeButton(android.R.string.cancel, null).create()
    }

    companion object {
        private const val ARG_FREQUENCY = "frequency"
        private const val ARG_INTERVAL = "interval"

        /**
         * The current recurrence seeds the fields; with none they open at position 0 and interval
         * 1.
         */
        fun show(fm: FragmentManager, current: Recurrence?) = CustomRecurrenceDialog().apply {
            arguments = Bundle().apply {
                putInt(ARG_FREQUENCY, current?.frequency ?: 0)
                putInt(ARG_INTERVAL, current?.interval ?: 1)
            }
        }.show(fm, "custom_recurrence_dialog")
    }
}

class SelectJobTypeDialogFragment : DialogFragment() {
    interface JobTypeSelectedListener {
        fun onJobTypeSelected(jobType: JobType)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Ids and names are parallel arrays written in the same order by newInstance, so index
        // which picks the matching pair.
        val ids = requireArguments().getLongArray(ARG_IDS)!!
        val names = requireArguments().getStringArray(ARG_NAMES)!!
        // indexOf gives -1 when nothing was selected (stored as -1) or the selected id is not
        // among the types, and -1 leaves no row checked.
        val checked = ids.indexOf(requireArguments().getLong(ARG_SELECTED, -1))
        // A tap reports at once and dismisses, with no OK button; the JobType is rebuilt from the
        // stored id and name, so a null name comes back as "".
        return AlertDialog.Builder(requireContext()).setSingleChoiceItems(names, checked) { d, which ->
            (requireActivity() as JobTypeSelectedListener).onJobTypeSelected(JobType(ids[which], names[which]))
            d.dismiss()
        }.create()
    }

    companion object {
        private const val ARG_IDS = "ids"
        private const val ARG_NAMES = "names"
        private const val ARG_SELECTED = "selected"

        fun newInstance(types: List<JobType>, selected: JobType?) = SelectJobTypeDialogFragment().apply {
            arguments = Bundle().apply {
                putLongArray(ARG_IDS, types.map { it.id }.toLongArray())
                putStringArray(ARG_NAMES, types.map { it.name ?: "" }.toTypedArray())
                putLong(ARG_SELECTED, selected?.id ?: -1)
            }
        }
    }
}

class SelectJobStatusDialogFragment : DialogFragment() {
    interface JobStatusSelectedListener {
        fun onJobStatusSelected(jobStatus: JobStatus)
    }

    /**
     * Set by newInstance before the dialog is shown and read in onCreateDialog; they are not in
     * the arguments Bundle.
     */
    private var statuses: List<JobStatus> = emptyList()
    private var selected: JobStatus? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The checked row is the first status whose id equals the selected one's, or -1 with none
        // checked; a tap reports the status at that row and dismisses.
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(statuses.map { it.name }.toTypedArray(), statuses.indexOfFirst { it.id == selected?.id }) { d, which ->
                (requireActivity() as JobStatusSelectedListener).onJobStatusSelected(statuses[which])
                d.dismiss()
            }.create()
    }

    companion object {
        fun newInstance(statuses: List<JobStatus>, selected: JobStatus?) =
            SelectJobStatusDialogFragment().apply { this.statuses = statuses; this.selected = selected }
    }
}

/** The users a job may be assigned to (those the device knows), several at once. */
class SelectMultipleUsersDialogFragment : DialogFragment() {
    interface UsersSelectedListener {
        fun onUsersSelected(list: List<User>)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = ListView(requireContext()).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_multiple_choice)
        list.adapter = adapter
        // Empty until the load below finishes, so OK pressed before then reports an empty list.
        var users: List<User> = emptyList()
        // Without selected ids in the arguments no row starts checked.
        val selectedIds = requireArguments().getLongArray(ARG_SELECTED)?.toList() ?: emptyList()
        // The load runs in the fragment's lifecycleScope, on IO; with no usersRepository in the
        // JobsModule the list stays empty.
        lifecycleScope.launch {
            users = withContext(Dispatchers.IO) {
                (requireActivity().application as JobsModule).usersRepository?.getUsers() ?: emptyList()
            }
            // Rows are added in the order of users, and a user with no name shows its id; checks
            // are set after the rows exist, by the same positions.
            adapter.addAll(users.map { it.name ?: it.id.toString() })
            users.forEachIndexed { i, user -> list.setItemChecked(i, user.id in selectedIds) }
        }
        // OK keeps user i when row i is checked, which matches only because rows were added in the
        // order of users.
        return AlertDialog.Builder(requireContext()).setView(list)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (requireActivity() as UsersSelectedListener).onUsersSelected(users.filterIndexed { i, _ -> list.isItemChecked(i) })
            }
            .setNegativeButton(android.R.string.cancel, null).create()
    }

    companion object {
        private const val ARG_SELECTED = "selected"

        fun newInstance(selectedIds: List<Long>?) = SelectMultipleUsersDialogFragment().apply {
            arguments = Bundle().apply { selectedIds?.let { putLongArray(ARG_SELECTED, it.toLongArray()) } }
        }
    }
}
