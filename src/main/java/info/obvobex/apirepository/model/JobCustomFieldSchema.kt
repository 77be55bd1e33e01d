package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON schema of a job's custom fields, e.g.
 * `{"properties": {"boxes": {"type": "integer", "maximum": 10}}, "required": ["boxes"], "sum_numeric_properties": true}`.
 */
data class JobCustomFieldSchema(
    val properties: Map<String, Property> = emptyMap(),
    val required: List<String>? = null,
    @SerializedName("sum_numeric_properties") val sumNumericProperties: Boolean? = null,
) {
    /**
     * One custom field's rules. Gson leaves null whatever the schema omits for that field.
     */
    data class Property(val type: String?, val enum: List<String>?, val maximum: Long?, val maxLength: Int?)

    companion object {
        /**
         * No properties, nothing required and no sum asked for.
         */
        fun emptyInstance() = JobCustomFieldSchema()
    }
}
