package info.obvobex.startrackwebservices.util

import android.content.Context
import android.text.format.DateUtils
import info.obvobex.startrackwebservices.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates as the screens show them, in the device's time zone. Static for the Java callers. */
object DateTool {
    /** "14:05" for epoch seconds. */
    @JvmStatic
    fun prettyTimeOfDay(epochSeconds: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000))

    /** The shortest label that tells the moment apart: the time today, the day this year, else the date. */
    @JvmStatic
    fun prettyShortestDate(millis: Long, context: Context): String = when {
        // Divided by 1000 because prettyTimeOfDay takes seconds.
        daysAgo(millis) == 0 -> prettyTimeOfDay(millis / 1000)
        // This compares the calendar year on the device. Earlier days of this year, and later
        // ones, get the short day label.
        Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ->
            DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
        else -> DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
    }

    /** "Today", "Yesterday", or the day's full date. */
    @JvmStatic
    fun dayFromNowString(millis: Long, context: Context): String = when {
        daysAgo(millis) == 0 -> context.getString(R.string.today)
        daysAgo(millis) == 1 -> context.getString(R.string.yesterday)
        else -> DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR)
    }

    /**
     * A report time given as epoch seconds in text: "14:05" today, else its date and time; "" when
     * there is none or it is not a number.
     */
    @JvmStatic
    fun prettyDateTime(dateSeconds: String?, context: Context): String {
        // The text must be whole seconds, surrounding blanks allowed: " 1700000000 " becomes 1 700
        // 000 000 000 ms, while "1700000000.5" gives "".
        val millis = (dateSeconds?.trim()?.toLongOrNull() ?: return "") * 1000
        return if (DateUtils.isToday(millis)) prettyTimeOfDay(millis / 1000)
        else DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_TIME)
    }

    /** A report time given as epoch seconds in text, without its time: "Today", "Yesterday" or the date; "" when there is none. */
    @JvmStatic
    fun prettyDateTimeNoHour(dateSeconds: String?, context: Context): String {
        val millis = (dateSeconds?.trim()?.toLongOrNull() ?: return "") * 1000
        // daysAgo is never above 1, so this means today or yesterday. Older and future moments
        // (-1) get the abbreviated date.
        return if (daysAgo(millis) >= 0) dayFromNowString(millis, context)
        else DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)
    }

    /** A duration in seconds in its [parts] largest units from days to minutes, e.g. "1 d 3 h"; "0 min" under a minute. */
    @JvmStatic
    fun durationWithDays(seconds: Long, context: Context, parts: Int): String {
        // For example, 97 500 s is 86 400 + 10 800 + 300, which gives 1 d, 3 h and 5 min. Seconds
        // under a minute are dropped.
        val units = listOf(R.string.duration_days to seconds / 86400, R.string.duration_hours to seconds % 86400 / 3600,
            R.string.duration_minutes to seconds % 3600 / 60)
        // Leading zero units don't count toward parts, but zeros inside the taken parts are left
        // out. With parts 2, 86 460 s gives "1 d", not "1 d 1 min". Negative durations and parts
        // of 0 give "0 min".
        val shown = units.dropWhile { it.second == 0L }.take(parts).filter { it.second > 0 }
        return if (shown.isEmpty()) context.getString(R.string.duration_minutes, 0)
        else shown.joinToString(" ") { context.getString(it.first, it.second) }
    }

    /** "December 2024" for epoch milliseconds. */
    @JvmStatic
    fun prettyMonthYear(millis: Long, context: Context): String =
        DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR)

    /** The day of [date] as seen on [now]'s day: "Today", "Yesterday" or its weekday and date. */
    @JvmStatic
    fun prettyDay(now: Date, date: Date, context: Context): String = when (daysBetween(date, now)) {
        // This is 0 when date falls on the same day as now, and 1 on the day before.
        0 -> context.getString(R.string.today)
        1 -> context.getString(R.string.yesterday)
        else -> DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL)
    }

    /** A duration in seconds in its two largest units, e.g. "1 h 5 min". */
    @JvmStatic
    fun prettyShortDuration(seconds: Long, context: Context): String = durationWithDays(seconds, context, 2)

    /** "Thu, 12 Dec 2024" for epoch seconds. */
    @JvmStatic
    fun fullDateShortWeekdayFromEpoch(epochSeconds: Long): String =
        SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(epochSeconds * 1000))

    private fun daysBetween(date: Date, now: Date): Int {
        val day = Calendar.getInstance().apply { time = date }
        val other = Calendar.getInstance().apply { time = now }
        // Both the year and the day of year are compared, so the same day of year in another year
        // doesn't match. Only 0, 1 or -1 come out, so future dates and dates before yesterday give
        // -1.
        for (days in 0..1) {
            if (day.get(Calendar.YEAR) == other.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)) return days
            // This steps back by a calendar day, not 24 hours, so clock changes don't shift the
            // result, and 1 January steps back to 31 December.
            other.add(Calendar.DAY_OF_YEAR, -1)
        }
        return -1
    }

    /** 0 when the moment is today, 1 when yesterday, else -1 (on the device's calendar). */
    private fun daysAgo(millis: Long): Int = daysBetween(Date(millis), Date())
}
