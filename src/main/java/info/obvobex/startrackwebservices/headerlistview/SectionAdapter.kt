/*
 * Turns sections into flat ListView positions. locate maps a position to a (section, row) pair,
 * and getItem, getItemViewType, isEnabled, getView and onItemClick all go through it. getCount
 * counts the same layout: a section with rows takes a header slot plus its rows, and an empty
 * section takes nothing. The two must stay in step, so the subclass's counts must not change
 * between getCount and the calls that follow it.
 */
package info.obvobex.startrackwebservices.headerlistview

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter

/**
 * A list adapter in sections: each section that has rows shows its header, then its rows. Subclasses
 * give the sections; [HeaderListView] shows them and sends row taps to [onRowItemClick].
 */
abstract class SectionAdapter : BaseAdapter(), AdapterView.OnItemClickListener {
    abstract fun numberOfSections(): Int
    abstract fun numberOfRows(section: Int): Int
    abstract fun getRowView(section: Int, row: Int, convertView: View?, parent: ViewGroup): View
    abstract fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup): View
    abstract fun getRowItem(section: Int, row: Int): Any
    abstract fun onRowItemClick(section: Int, row: Int)

    /** (section, row) of a list position; row -1 is the section's header. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        for (section in 0 until numberOfSections()) {
            val rows = numberOfRows(section)
            if (rows == 0) continue
            // With sections of 2, 0 and 3 rows, there are 7 positions: 0 is header 0, 1–2 are its
            // rows, 3 is header 2 and 4–6 are its rows. For position 4: 4 ≤ 2 fails and start
            // becomes 3; the empty section is skipped; 4 ≤ 6 holds, giving (2, 0).
            if (position <= start + rows) return Pair(section, position - start - 1)
            start += rows + 1
        }
        // Reached for any position at or beyond getCount, such as 7 in the example above.
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getCount(): Int =
        (0 until numberOfSections()).sumOf { numberOfRows(it).let { rows -> if (rows == 0) 0 else rows + 1 } }

    override fun getItem(position: Int): Any {
        val (section, row) = locate(position)
        // A header's item is its section index.
        return if (row < 0) section else getRowItem(section, row)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Type 0 is a header and type 1 is a row, so a recycled view is only reused for the same kind.
     */
    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = if (locate(position).second < 0) 0 else 1

    /**
     * Headers are disabled, so they can't be tapped or selected.
     */
    override fun isEnabled(position: Int): Boolean = locate(position).second >= 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val (section, row) = locate(position)
        return if (row < 0) getSectionHeaderView(section, convertView, parent) else getRowView(section, row, convertView, parent)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val (section, row) = locate(position)
        if (row >= 0) onRowItemClick(section, row)
    }
}
