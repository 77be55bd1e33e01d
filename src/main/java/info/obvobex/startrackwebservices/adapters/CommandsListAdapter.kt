package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.widget.ArrayAdapter
import info.obvobex.startrackwebservices.models.Command

/** The commands a vehicle takes, one row each with its description (its name when it has none). */
class CommandsListAdapter(context: Context, items: ArrayList<Command>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items.map { it.description ?: it.commandName })
