package info.obvobex.lib.jobs.models

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import java.math.BigDecimal

/** A value handed to an observer once. */
class Event<out T>(private val content: T) {
    private var handled = false

    /**
     * The first read returns the content and marks it handled; every later read returns null, so
     * the value is acted on at most once.
     */
    val contentIfNotHandled: T?
        get() = if (handled) null else content.also { handled = true }
}

/** One property of a job's custom-fields JSON schema. */
data class JobJsonSchemaItem(val type: String?, val enum: List<String>?, val maximum: Long?, val maxLength: Int?)

data class JobsJsonSchema(
    val properties: Map<String, JobJsonSchemaItem> = emptyMap(),
    val required: List<String>? = null,
    val sumNumericProperties: Boolean? = null,
)

object ContactInfo {
    /** The phone number of the contact row picked with ACTION_PICK on Phone.CONTENT_TYPE, or "". */
    fun getContactPhone(ctx: Context, data: Intent): String {
        // A null data URI means no contact was picked and gives "".
        val uri = data.data ?: return ""
        // Only the NUMBER column is asked for, so it is column 0. An empty cursor or a null number
        // also gives "".
        ctx.contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }
}
