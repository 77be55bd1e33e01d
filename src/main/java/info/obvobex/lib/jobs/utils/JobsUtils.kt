/*
 * Turns dates, durations, HTML strings and distances into display text.
 */
package info.obvobex.lib.jobs.utils

import android.content.Context
import android.text.Html
import android.text.format.DateUtils
import java.util.Date
import java.util.Locale

object DateStringFormatUtils {
    /** E.g. "Today, 10:30", "Yesterday, 18:05" or "Dec 3, 2026, 09:00", in the device's words. */
    fun relativeToToday(ctx: Context, date: Date): String =
        DateUtils.getRelativeDateTimeString(ctx, date.time, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString()
}

object TimeUtils {
    /** E.g. 5400 s -> "1 h 30 min", 600 -> "10 min". */
    fun generateDurationStr(seconds: Int): String {
        val hours = seconds / 3600
        // Leftover seconds are dropped: 3725 gives 1 hour and 2 minutes, "1 h 2 min"; anything
        // under 60 gives "0 min".
        val minutes = seconds % 3600 / 60
        return when {
            hours > 0 && minutes > 0 -> "$hours h $minutes min"
            hours > 0 -> "$hours h"
            else -> "$minutes min"
        }
    }
}

object SpannableTextUtils {
    fun getSpannedText(text: String): CharSequence = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
}

/** E.g. 850.0 -> "850 m", 1234.0 -> "1.2 km". */
fun formatDistance(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} m" else String.format(Locale.getDefault(), "%.1f km", meters / 1000)
