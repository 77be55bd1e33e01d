/*
 * Builds a strip of day cells, one TextView per calendar day, walking backwards from the newest
 * date's midnight to the oldest's. A day on which some trip starts is bold and clickable, and the
 * others are faded. A tap selects that day's first trip in the list view and shows its month.
 * After layout, the strip scrolls to the last cell added whose trip index is at or below position.
 */
package info.obvobex.startrackwebservices.widgets

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.TripInformation
import info.obvobex.startrackwebservices.util.DateTool
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Fills [calendarList] with one cell per day, from the newest trip's day back to the oldest's. Tapping a
 * day that has trips selects its first trip in [listView] and shows its month in [date]; the cell of
 * the trip at [position] is scrolled into view.
 */
class CalendarDaysCustomAdapter(
    oldest: Date, newest: Date, scroll: CalendarScrollView, calendarList: LinearLayout, app: StartrackApp,
    position: Int, listView: ListView, trips: ArrayList<TripInformation>, date: TextView,
) {
    init {
        calendarList.removeAllViews()
        val format = SimpleDateFormat("EEE\nd", Locale.getDefault())
        val day = startOfDay(newest)
        val first = startOfDay(oldest)
        val padding = (8 * app.resources.displayMetrics.density).toInt()
        var selected: TextView? = null
        // The one Calendar is reused: it is moved a day forward to read the end bound, moved back,
        // and stepped one day back at the loop's end. Bounds are in seconds because startPointDate
        // is compared in seconds; a midnight at 1_700_000_000_000 ms gives from = 1_700_000_000,
        // with to normally 86_400 later.
        while (!day.before(first)) {
            val from = day.timeInMillis / 1000
            day.add(Calendar.DAY_OF_YEAR, 1)
            val to = day.timeInMillis / 1000
            day.add(Calendar.DAY_OF_YEAR, -1)
            val index = trips.indexOfFirst { it.startPointDate in from until to }
            val cell = TextView(calendarList.context)
            cell.text = format.format(day.time)
            cell.gravity = Gravity.CENTER
            cell.setPadding(padding, padding, padding, padding)
            if (index < 0) {
                cell.alpha = 0.4f
            } else {
                cell.setTypeface(cell.typeface, Typeface.BOLD)
                cell.setOnClickListener {
                    listView.setSelection(index)
                    date.text = DateTool.prettyMonthYear(trips[index].endPointDate * 1000, app)
                }
                // Cells are added newest first, so the last cell that matches wins.
                if (index <= position) selected = cell
            }
            calendarList.addView(cell)
            day.add(Calendar.DAY_OF_YEAR, -1)
        }
        // post waits until the cells are laid out, because before that cell.left is still 0.
        selected?.let { cell -> scroll.post { scroll.scrollTo(cell.left, 0) } }
    }

    private fun startOfDay(date: Date) = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
