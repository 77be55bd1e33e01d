/*
 * Wraps a single ListView that fills a FrameLayout. setAdapter makes the SectionAdapter both the
 * list's adapter and its click listener, so taps go through the adapter's position lookup.
 */
package info.obvobex.startrackwebservices.headerlistview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ListView

/** A list of sections with their headers (see [SectionAdapter]). */
class HeaderListView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val listView = ListView(context)

    init {
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAdapter(adapter: SectionAdapter) {
        listView.adapter = adapter
        listView.onItemClickListener = adapter
    }
}
