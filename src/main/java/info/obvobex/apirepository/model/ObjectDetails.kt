/*
 * Mirrors FieldDetails for an object-valued field, adding Subfields that describe the fields
 * nested inside it.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class ObjectDetails(
    @SerializedName("label") val label: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("preferences") val preferences: FieldPreferences?,
    @SerializedName("subfields") val subfields: Subfields?
)
