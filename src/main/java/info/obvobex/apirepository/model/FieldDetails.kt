/*
 * Gson maps a JSON field description, holding its label, description text and nested enable and
 * required preferences.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class FieldDetails(
    @SerializedName("label") val label: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("preferences") val preferences: FieldPreferences?
)
