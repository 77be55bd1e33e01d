package info.obvobex.lib.jobs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import info.obvobex.lib.jobs.models.JobJsonSchemaItem
import info.obvobex.lib.jobs.models.Recurrence
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

/** The currency symbol of the device's country, "$" when it has none. */
val Activity.currencySymbol: String
    get() = try {
        // Currency.getInstance throws IllegalArgumentException for a locale whose country has no
        // currency, e.g. a language-only locale.
        Currency.getInstance(Locale.getDefault()).symbol
    } catch (e: IllegalArgumentException) {
        "$"
    }

/** A colour given as text ("#RRGGBB"), or the fallback colour when it is missing or unreadable. */
@ColorInt
fun parseColor(color: String?, ctx: Context, @ColorRes fallback: Int = R.color.poi_without_group): Int =
    try {
        // !! makes a null colour throw too, so the fallback covers missing values as well as
        // unreadable ones.
        Color.parseColor(color!!.trim())
    } catch (e: Exception) {
        ContextCompat.getColor(ctx, fallback)
    }

/** A phone number worth offering to call: at least 6 digits, only digits, spaces, +, -, ( and ). */
fun validatePhoneNumber(ctx: Context, phone: String?): Boolean =
    phone != null && phone.matches(Regex("[+0-9 ()-]+")) && phone.count { it.isDigit() } >= 6

@ColorInt
fun accentColor(ctx: Context): Int {
    val value = TypedValue()
    // Passing true resolves references, so value.data holds the colour itself.
    ctx.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
    return value.data
}

/** E.g. "Every 2 weeks until Jan 05, 2027"; null when the job does not repeat. */
fun getRecurrenceText(recurrence: Recurrence?, ctx: Context): String? {
    val frequency = recurrence?.frequency ?: return null
    val units = ctx.resources.getStringArray(R.array.jobs_recurrence_units)
    // A missing interval counts as 1. coerceIn keeps a frequency outside the array on its first or
    // last unit instead of failing.
    val text = ctx.getString(R.string.jobs_recurrence_every, recurrence.interval ?: 1, units[frequency.coerceIn(units.indices)])
    return recurrence.endDate?.let { ctx.getString(R.string.jobs_recurrence_until, text, it.toString("MMM dd, yyyy")) } ?: text
}

/** The sum of the values whose schema type is integer or number, when the schema asks for it. */
fun sumNumericProperties(properties: Map<String, JobJsonSchemaItem>?, values: Map<String, Any?>?, sum: Boolean?): BigDecimal? {
    if (sum != true || properties == null || values == null) return null
    // Values are read through toString, so 2, 2.0 and "2" all count, and ones that don't parse are
    // skipped. E.g. {boxes: 2, weight: "1.5"} sums to 3.5.
    return properties.filterValues { it.type == "integer" || it.type == "number" }.keys
        .mapNotNull { values[it]?.toString()?.toBigDecimalOrNull() }
        .fold(BigDecimal.ZERO, BigDecimal::add)
}
