package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON schema of a job's custom fields, e.g.
 * `{"properties": {"boxes": {"type": "integer"}}, "sum_numeric_properties": true}`.
 */
data class JobCustomFieldSchema(
    val properties: Map<String, Property> = emptyMap(),
    @SerializedName("sum_numeric_properties") val sumNumericProperties: Boolean? = null,
) {
    data class Property(val type: String?)

    companion object {
        fun emptyInstance() = JobCustomFieldSchema()
    }
}
